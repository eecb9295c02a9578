/*
 * How secret a value is, serialized as Plain, Otp or Password.
 */
package tech.galrotix.routex.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SecrecyLevel {
    @SerialName("Plain")
    PLAIN,

    @SerialName("Otp")
    OTP,

    @SerialName("Password")
    PASSWORD,
}
