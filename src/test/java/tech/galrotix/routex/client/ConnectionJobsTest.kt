/*
 * Tests RoutexClient's connection-level calls against StandIn.server through one client from
 * StandIn.client(): accounts with field selection and a filter, info, search, trace and
 * systemVersion. One test builds a client through the public constructor, without the root
 * override that StandIn applies, and expects the attestation check to refuse the server.
 */
package tech.galrotix.routex.client

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import tech.galrotix.routex.models.AccountField
import tech.galrotix.routex.models.AccountsResult
import tech.galrotix.routex.models.AccountType
import tech.galrotix.routex.models.ConnectionDetails
import tech.galrotix.routex.models.ConnectionId
import tech.galrotix.routex.models.NotFound
import tech.galrotix.routex.models.Response
import tech.galrotix.routex.models.SearchFilter
import tech.galrotix.routex.settlement.KeySettlementError
import tech.galrotix.routex.settlement.VcekChainError

class ConnectionJobsTest {
    private val client = StandIn.client()

    @Test
    fun `accounts returns the requested fields of the accounts the filter keeps`() = runBlocking<Unit> {
        // The filter is Type == SAVINGS or Name == "nothing". Exactly one account passes it, and
        // because only Iban and Type are requested, name comes back null.
        val response = client.accounts(
            StandIn.accountsTicket(),
            StandIn.alice(),
            fields = listOf(AccountField.Iban, AccountField.Type),
            filter = AccountField.Type.eq(AccountType.SAVINGS) or AccountField.Name.eq("nothing"),
        )
        // assertIs checks that the answer is a Result, not a dialog or redirect, and casts it so
        // productData can be read.
        val accounts = assertIs<Response.Result<AccountsResult>>(response).productData.data
        val savings = accounts.single()
        assertEquals(AccountType.SAVINGS, savings.type)
        assertTrue(savings.iban!!.startsWith("DE"))
        assertNull(savings.name)
    }

    @Test
    fun `info describes one connection and answers NotFound for an unknown one`() = runBlocking<Unit> {
        // The connection named "Redirect Bank" reports one country, AT, and one BIC.
        val info = client.info(StandIn.accountsTicket(), StandIn.connection("Redirect Bank"))
        assertEquals(listOf("AT"), info.countries)
        assertEquals(listOf("RDCTATWWXXX"), info.bics)
        // An ID the server does not know raises NotFound rather than returning an empty info.
        assertFailsWith<NotFound> {
            client.info(StandIn.accountsTicket(), ConnectionId("00000000-0000-4000-8000-000000000000"))
        }
    }

    @Test
    fun `search filters connections, detects IBANs and adds the asked details`() = runBlocking<Unit> {
        val ticket = StandIn.accountsTicket()
        // The DE filter gives two connections in server order. Only BANK_CODES is asked for, so
        // bankCodes is filled and bics stays null.
        val german = client.search(ticket, listOf(SearchFilter.Countries(listOf("DE"))), details = listOf(ConnectionDetails.BANK_CODES))
        assertEquals(listOf("Stand-in Bank", "Approval Bank"), german.map { it.displayName })
        assertEquals(listOf("10010010"), german.first().bankCodes)
        assertNull(german.first().bics)
        // With ibanDetection, the spaced term is read as an IBAN, and only Approval Bank matches
        // it.
        val byIban = client.search(ticket, listOf(SearchFilter.Term("DE89 2002 0020 0000 0000 00")), ibanDetection = true)
        assertEquals(listOf("Approval Bank"), byIban.map { it.displayName })
        // With no filter, limit = 1u caps the list at a single connection.
        assertEquals(1, client.search(ticket, emptyList(), limit = 1u).size)
    }

    @Test
    fun `trace returns the recorded text of the last answer, and systemVersion the settled one`() = runBlocking<Unit> {
        val ticket = StandIn.accountsTicket()
        // Before this client has made any request, systemVersion is null. It is set once the info
        // call has settled a session.
        assertNull(client.systemVersion(ticket))
        client.info(ticket, StandIn.connection("Stand-in Bank"))
        // The info call's answer carries a trace ID, which the client keeps in traceId.
        val traceId = assertNotNull(client.traceId)
        // The trace text opens with the request line of that info call.
        assertTrue(client.trace(ticket, traceId).startsWith("GET /info/connection-"))
        assertEquals("routex-stand-in", client.systemVersion(ticket)?.kind)
    }

    @Test
    fun `a client of the public constructor refuses the stand-in's attestation`() = runBlocking<Unit> {
        val error = assertFailsWith<KeySettlementError.AttestationVerificationFailed> {
            RoutexClient(StandIn.server.url).accounts(StandIn.accountsTicket(), StandIn.alice(), listOf(AccountField.Iban))
        }
        assertIs<VcekChainError.ChainBroken>(error.cause)
    }
}
