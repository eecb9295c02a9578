/*
 * Lists the supported services as enum values, serialized under service names such as
 * "CollectPayment".
 */
package tech.galrotix.routex.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class SupportedService {
    @SerialName("CollectPayment")
    COLLECT_PAYMENT,
}
