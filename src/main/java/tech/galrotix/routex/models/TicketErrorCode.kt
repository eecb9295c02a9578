/*
 * Enumerates the codes a TicketError carries to say what kind of ticket failure occurred.
 */
package tech.galrotix.routex.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TicketErrorCode {
    /**
     * Each SerialName sets the encoded string, such as "MissingKey", so renaming a constant leaves
     * the serialized form unchanged.
     */
    @SerialName("Missing") MISSING,
    @SerialName("Invalid") INVALID,
    @SerialName("MissingKey") MISSING_KEY,
    @SerialName("UnknownKey") UNKNOWN_KEY,
    @SerialName("Mismatch") MISMATCH,
    @SerialName("Expired") EXPIRED,
    @SerialName("InvalidLifetime") INVALID_LIFETIME,
    @SerialName("ExpiredKey") EXPIRED_KEY,
    @SerialName("KeyEnvironmentMismatch") KEY_ENVIRONMENT_MISMATCH,
}
