package tech.galrotix.routex.models

import kotlinx.serialization.Serializable

/**
 * Payment could not be performed
 *
 * @property userMessage User-facing message explaining the code.
 * @property code The code of the payment error.
 */
@Serializable
public data class PaymentFailed internal constructor(
    public val code: PaymentErrorCode? = null,
    public val userMessage: String? = null
) : RoutexError() {
    /**
     * The error message is userMessage alone, so it is null when none was given.
     */
    override val message: String?
        get() = userMessage
}
