/*
 * Reasons a service is blocked, serialized as MissingSetup or ActionRequired.
 */
package tech.galrotix.routex.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ServiceBlockedCode {
    @SerialName("MissingSetup")
    MISSING_SETUP,

    @SerialName("ActionRequired")
    ACTION_REQUIRED,
}
