/*
 * Builds unsigned JWT-shaped strings from a fixed header segment, a Base64url JSON payload and a
 * placeholder signature. It checks that Ticket.parse turns each known service name into its typed
 * Ticket with the given id. It also checks that typed constructors and parse throw
 * InvalidTicketError for each malformed or mismatched shape.
 */
package tech.galrotix.routex.models

import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs

class TicketTest {
    private val id = "3f1c2d4e-5a6b-4c7d-8e9f-0a1b2c3d4e5f"

    /**
     * Only the middle segment carries content. It is Base64url without padding, as JWT segments
     * are.
     */
    private fun jwt(payload: String) = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.encodeToByteArray()) + ".sig"

    private fun ticket(service: String, id: String = this.id) = jwt("""{"data":{"service":"$service","id":"$id"},"exp":1}""")

    @Test
    fun `parse gives the typed ticket of each service with its id`() {
        assertIs<Ticket.Accounts>(Ticket.parse(ticket("Accounts")))
        assertIs<Ticket.Balances>(Ticket.parse(ticket("Balances")))
        assertIs<Ticket.CollectPayment>(Ticket.parse(ticket("CollectPayment")))
        assertIs<Ticket.Transactions>(Ticket.parse(ticket("Transactions")))
        assertEquals(id, assertIs<Ticket.Transfer>(Ticket.parse(ticket("Transfer"))).id.toString())
    }

    @Test
    fun `tickets for another service, unknown services and malformed tickets are refused`() {
        // A typed constructor given a ticket for another service refuses it instead of converting
        // it.
        assertFailsWith<InvalidTicketError> { Ticket.Accounts(ticket("Transfer")) }
        assertFailsWith<InvalidTicketError> { Ticket.parse(ticket("Loans")) }
        // Refused, in order: a string without dot-separated segments, a payload that is not
        // Base64url, a payload that is a JSON array, data without a service, data without an id,
        // and an id that is not a UUID.
        assertFailsWith<InvalidTicketError> { Ticket.parse("no-segments") }
        assertFailsWith<InvalidTicketError> { Ticket.parse("e30.@@@.sig") }
        assertFailsWith<InvalidTicketError> { Ticket.parse(jwt("[1]")) }
        assertFailsWith<InvalidTicketError> { Ticket.parse(jwt("""{"data":{"id":"$id"}}""")) }
        assertFailsWith<InvalidTicketError> { Ticket.parse(jwt("""{"data":{"service":"Accounts"}}""")) }
        assertFailsWith<InvalidTicketError> { Ticket.parse(ticket("Accounts", "not-a-uuid")) }
    }
}
