package tech.galrotix.routex.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Payment error code.
 */
@Serializable
public enum class PaymentErrorCode {
    /**
     * A limit is exceeded.
     */
    @SerialName("LimitExceeded")

    LIMIT_EXCEEDED,

    /**
     * An insufficient amount of funds are available on the account.
     */
    @SerialName("InsufficientFunds")
    INSUFFICIENT_FUNDS;
}
