package tech.galrotix.routex.models

import kotlin.uuid.Uuid

/**
 * Typed wrapper for service tickets.
 *
 * [parse] validates the payload format and derives the service
 * plus ticket id from the raw string.
 */
public sealed class Ticket {
    /** The original ticket string. */
    public abstract val raw: String

    /** The identifier extracted from the ticket. */
    public abstract val id: Uuid

    /** Ticket for the Accounts service. */
    public data class Accounts @Throws(InvalidTicketError::class) constructor(override val raw: String) : Ticket() {
        /**
         * Computed in the constructor, so a bad raw string fails construction. Equality uses raw
         * only, since id is derived from it.
         */
        override val id: Uuid = validateAndExtractId(raw, "Accounts")
    }

    /** Ticket for the Balances service. */
    public data class Balances @Throws(InvalidTicketError::class) constructor(override val raw: String) : Ticket() {
        override val id: Uuid = validateAndExtractId(raw, "Balances")
    }

    /** Ticket for the CollectPayment service. */
    public data class CollectPayment @Throws(InvalidTicketError::class) constructor(override val raw: String) : Ticket() {
        override val id: Uuid = validateAndExtractId(raw, "CollectPayment")
    }

    /** Ticket for the Transactions service. */
    public data class Transactions @Throws(InvalidTicketError::class) constructor(override val raw: String) : Ticket() {
        override val id: Uuid = validateAndExtractId(raw, "Transactions")
    }

    /** Ticket for the Transfer service. */
    public data class Transfer @Throws(InvalidTicketError::class) constructor(override val raw: String) : Ticket() {
        override val id: Uuid = validateAndExtractId(raw, "Transfer")
    }

    public companion object {
        /**
         * JvmStatic lets Java callers write Ticket.parse(raw) without going through Companion.
         */
        @JvmStatic
        @Throws(InvalidTicketError::class)
        public fun parse(raw: String): Ticket {
            // Dispatches on the service name alone. The chosen constructor checks the ticket again
            // and can still throw.
            return when (val service = extractService(raw)) {
                "Accounts" -> Accounts(raw)
                "Balances" -> Balances(raw)
                "CollectPayment" -> CollectPayment(raw)
                "Transfer" -> Transfer(raw)
                "Transactions" -> Transactions(raw)
                else -> throw InvalidTicketError("Unknown ticket service: '$service'")
            }
        }
    }
}
