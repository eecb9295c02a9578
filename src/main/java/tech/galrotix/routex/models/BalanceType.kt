package tech.galrotix.routex.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defines the balance types which should be included in the API response
 */
@Serializable
enum class BalanceType {
    /**
     * Serialized names are capitalized; renaming the constants leaves JSON unchanged.
     */
    @SerialName("Booked")
    BOOKED,
    @SerialName("Available")
    AVAILABLE,
    @SerialName("Expected")
    EXPECTED
}
