package tech.galrotix.routex.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Possible error codes returned by the data provider.
 */
@Serializable
public enum class ProviderErrorCode {
    /**
     * The serialized form is "Maintenance", not the Kotlin constant name.
     */
    @SerialName("Maintenance")
    MAINTENANCE,
}
