/*
 * Serializable RoutexError with an optional reason; its message returns userMessage, so it is null
 * when no text was given.
 */
package tech.galrotix.routex.models

import kotlinx.serialization.Serializable

@Serializable
@ConsistentCopyVisibility
data class UnsupportedProduct internal constructor(
    val reason: UnsupportedProductReason? = null,
    val userMessage: String? = null,
) : RoutexError() {
    override val message: String?
        get() = userMessage
}
