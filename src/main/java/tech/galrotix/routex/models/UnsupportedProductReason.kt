/*
 * Values for UnsupportedProduct.reason; each serializes by its SerialName, so LIMIT is written and
 * read as "Limit".
 */
package tech.galrotix.routex.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class UnsupportedProductReason {
    @SerialName("Limit") LIMIT,
    @SerialName("Recipient") RECIPIENT,
    @SerialName("Scheduled") SCHEDULED
}
