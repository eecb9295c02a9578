package tech.galrotix.routex.models

import kotlinx.serialization.Serializable

@ConsistentCopyVisibility
@Serializable
data class TicketError internal constructor(
    val error: String,
    val code: TicketErrorCode,
) : RoutexError() {
    /**
     * Overridden so the message reads from `error`; the superclass takes no message.
     */
    override val message: String get() = error
}
