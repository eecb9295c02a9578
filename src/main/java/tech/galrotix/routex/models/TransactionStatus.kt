/*
 * Enumerates transaction states, each encoded by kotlinx.serialization under its SerialName, such
 * as "Canceled", not the constant name.
 */
package tech.galrotix.routex.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TransactionStatus {
    @SerialName("Pending") PENDING,
    @SerialName("Booked") BOOKED,
    @SerialName("Invoiced") INVOICED,
    @SerialName("Paid") PAID,
    @SerialName("Canceled") CANCELED,
}
