/*
 * Lists the kinds of connection details, which @SerialName serializes as bics and bankCodes.
 */
package tech.galrotix.routex.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class ConnectionDetails {
    @SerialName("bics")
    BICS,

    @SerialName("bankCodes")
    BANK_CODES
}
