/*
 * Tests RoutexClient's service jobs (balances, transactions, transfer, collectPayment) and the
 * ways a job can pause. A Field dialog is answered with respond, a Confirmation with confirm, a
 * redirect handle is turned into a URL with registerRedirectUri, and a plain Redirect appears once
 * setRedirectUri is set. Each job takes a ticket that the server issues under the job's name. Two
 * helpers read IBANs and the booked balance, so the transfer test can compare balances before and
 * after.
 */
package tech.galrotix.routex.client

import com.ionspin.kotlin.bignum.decimal.BigDecimal
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import tech.galrotix.routex.models.AccountField
import tech.galrotix.routex.models.AccountReference
import tech.galrotix.routex.models.AccountsResult
import tech.galrotix.routex.models.Amount
import tech.galrotix.routex.models.BalanceType
import tech.galrotix.routex.models.BalancesResult
import tech.galrotix.routex.models.CollectPaymentResult
import tech.galrotix.routex.models.Credentials
import tech.galrotix.routex.models.DialogInput
import tech.galrotix.routex.models.InvalidCredentials
import tech.galrotix.routex.models.PaymentErrorCode
import tech.galrotix.routex.models.PaymentFailed
import tech.galrotix.routex.models.PaymentProduct
import tech.galrotix.routex.models.PaymentStatus
import tech.galrotix.routex.models.Response
import tech.galrotix.routex.models.SecrecyLevel
import tech.galrotix.routex.models.Ticket
import tech.galrotix.routex.models.TransactionStatus
import tech.galrotix.routex.models.TransactionsResult
import tech.galrotix.routex.models.TransferDetails
import tech.galrotix.routex.models.TransferResult

class ServiceJobsTest {
    /**
     * The client persists through each test, so a redirect URI set in a test stays in effect for
     * that test's later calls.
     */
    private val client = StandIn.client()
    private val server = StandIn.server

    /**
     * Only IBANs are requested, so iban!! holds for every account returned.
     */
    private suspend fun ibans(credentials: Credentials): List<String> {
        val result = client.accounts(StandIn.accountsTicket(), credentials, listOf(AccountField.Iban))
        return (assertIs<Response.Result<AccountsResult>>(result).productData).data.map { it.iban!! }
    }

    /**
     * Each call takes a fresh Balances ticket. single() fails the test unless the answer holds
     * exactly one account with exactly one BOOKED balance.
     */
    private suspend fun booked(iban: String, credentials: Credentials): BigDecimal {
        val response = client.balances(Ticket.Balances(server.ticket("Balances")), credentials, listOf(AccountReference(iban)))
        val balances = assertIs<Response.Result<BalancesResult>>(response).productData.data.balances.single().balances
        return balances.single { it.balanceType == BalanceType.BOOKED }.amount
    }

    @Test
    fun `balances gives booked and available balances and lists unknown accounts as missing`() = runBlocking<Unit> {
        val iban = ibans(StandIn.alice()).first()
        // None of alice's accounts has this IBAN, so it is listed in missingAccounts instead of
        // failing the job.
        val unknown = AccountReference("DE02100100100000000000")
        val response = client.balances(Ticket.Balances(server.ticket("Balances")), StandIn.alice(), listOf(AccountReference(iban), unknown))
        val data = assertIs<Response.Result<BalancesResult>>(response).productData.data
        // Only the known account gets a balances entry, and that entry has both a BOOKED and an
        // AVAILABLE balance.
        assertEquals(listOf(iban), data.balances.map { it.account.iban })
        assertEquals(setOf(BalanceType.BOOKED, BalanceType.AVAILABLE), data.balances.single().balances.map { it.balanceType }.toSet())
        assertEquals(listOf(unknown), data.missingAccounts)
    }

    @Test
    fun `transactions lists the user's bookings`() = runBlocking<Unit> {
        val response = client.transactions(Ticket.Transactions(server.ticket("Transactions")), StandIn.alice())
        // data is nullable for transactions, so assertNotNull both checks it and unwraps it.
        val transactions = assertNotNull(assertIs<Response.Result<TransactionsResult>>(response).productData.data)
        assertTrue(transactions.isNotEmpty())
        // Every booking must be BOOKED with a booking date, and at least one must carry the single
        // remittance line "Salary".
        assertTrue(transactions.all { it.status == TransactionStatus.BOOKED && it.bookingDate != null })
        assertTrue(transactions.any { it.remittanceInformation == listOf("Salary") })
    }

    @Test
    fun `transfer moves money between accounts and refuses more than the balance`() = runBlocking<Unit> {
        // bob is a second user at the same connection, and he receives the transfer.
        val bob = Credentials(StandIn.connection("Stand-in Bank"), "bob", "hunter2")
        val from = ibans(StandIn.alice()).first()
        val to = ibans(bob).first()
        // The pair holds the booked balances of the sender first and the receiver second, taken
        // before the transfer.
        val before = booked(from, StandIn.alice()) to booked(to, bob)
        val details = listOf(TransferDetails("Bob Example", AccountReference(to), Amount("12.50", "EUR"), remittance = "Lunch"))
        // An instant SEPA transfer of 12.50 EUR from alice's first account completes at once, with
        // status COMPLETED_CREDITOR.
        val response = client.transfer(Ticket.Transfer(server.ticket("Transfer")), StandIn.alice(), PaymentProduct.SEPA_INSTANT_CREDIT_TRANSFER, details, AccountReference(from))
        assertEquals(PaymentStatus.COMPLETED_CREDITOR, assertIs<Response.Result<TransferResult>>(response).productData.data.status)
        // Booked balances move by exactly the amount. For example, if alice had 100.00 she now has
        // 87.50, and bob's balance grows by the same 12.50.
        assertEquals(before.first - BigDecimal.parseString("12.50"), booked(from, StandIn.alice()))
        assertEquals(before.second + BigDecimal.parseString("12.50"), booked(to, bob))

        // 1000000.00 EUR is more than the balance, and this call names no debtor account.
        val tooMuch = listOf(TransferDetails("Bob Example", AccountReference(to), Amount("1000000.00", "EUR")))
        // The refusal is thrown as PaymentFailed with INSUFFICIENT_FUNDS; it is not returned as a
        // Response.
        val error = assertFailsWith<PaymentFailed> {
            client.transfer(Ticket.Transfer(server.ticket("Transfer")), StandIn.alice(), PaymentProduct.SEPA_CREDIT_TRANSFER, tooMuch)
        }
        assertEquals(PaymentErrorCode.INSUFFICIENT_FUNDS, error.code)
    }

    @Test
    fun `collectPayment without an account asks for one and collects from the chosen account`() = runBlocking<Unit> {
        // The amount to collect, 9.99 EUR, travels in the ticket's extra JSON, not as a call
        // argument.
        val amount = buildJsonObject { put("amount", buildJsonObject { put("amount", "9.99"); put("currency", "EUR") }) }
        val ticket = Ticket.CollectPayment(server.ticket("CollectPayment", extra = amount))
        // With no debtor account given, the job answers with a Dialog whose input is a Selection.
        val dialog = assertIs<Response.Dialog<CollectPaymentResult>>(client.collectPayment(ticket, StandIn.alice()))
        val selection = assertIs<DialogInput.Selection>(dialog.dialog.input)
        // The last option's key is sent back with the selection's context, and the result's
        // debtorIban equals that key.
        val chosen = selection.options.last().key
        val result = assertIs<Response.Result<CollectPaymentResult>>(client.respondCollectPayment(ticket, selection.context, chosen))
        assertEquals(PaymentStatus.ACCEPTED, result.productData.data.status)
        assertEquals(chosen, result.productData.data.debtorIban)
    }

    @Test
    fun `a password field is answered with respond, and the session then skips it`() = runBlocking<Unit> {
        val ticket = StandIn.accountsTicket()
        // With password null, the job asks for it through a Field dialog at PASSWORD secrecy.
        val dialog = assertIs<Response.Dialog<AccountsResult>>(client.accounts(ticket, StandIn.alice(password = null), listOf(AccountField.Name)))
        val field = assertIs<DialogInput.Field>(dialog.dialog.input)
        assertEquals(SecrecyLevel.PASSWORD, field.secrecyLevel)
        // Answering with the field's context and the password finishes the job, which returns two
        // accounts.
        val result = assertIs<Response.Result<AccountsResult>>(client.respondAccounts(ticket, field.context, "secret"))
        assertEquals(2, result.productData.data.size)
        // Passing result.session lets a new call without a password finish without a dialog.
        val again = client.accounts(StandIn.accountsTicket(), StandIn.alice(password = null), listOf(AccountField.Name), session = result.session)
        assertIs<Response.Result<AccountsResult>>(again)
    }

    @Test
    fun `a wrong password is refused with InvalidCredentials`() = runBlocking<Unit> {
        assertFailsWith<InvalidCredentials> {
            // A wrong password is thrown as InvalidCredentials rather than turned into a new
            // dialog.
            client.accounts(StandIn.accountsTicket(), StandIn.alice(password = "wrong"), listOf(AccountField.Iban))
        }
    }

    @Test
    fun `a confirmation is answered with confirm`() = runBlocking<Unit> {
        val ticket = Ticket.Transactions(server.ticket("Transactions"))
        // At Approval Bank, transactions pauses with a Confirmation, and confirmTransactions with
        // its context finishes the job.
        val dialog = assertIs<Response.Dialog<TransactionsResult>>(client.transactions(ticket, StandIn.alice("Approval Bank")))
        val confirmation = assertIs<DialogInput.Confirmation>(dialog.dialog.input)
        assertIs<Response.Result<TransactionsResult>>(client.confirmTransactions(ticket, confirmation.context))
    }

    @Test
    fun `a redirect handle becomes a URL through registerRedirectUri, and confirm finishes`() = runBlocking<Unit> {
        val ticket = StandIn.accountsTicket()
        // With no redirect URI set, Redirect Bank answers with a handle, not a URL.
        val handle = assertIs<Response.RedirectHandle<AccountsResult>>(client.accounts(ticket, StandIn.alice("Redirect Bank"), listOf(AccountField.Iban)))
        val url = client.registerRedirectUri(ticket, handle.redirectHandle.handle, "https://app.example/back?x=1")
        // The URL lies on the server and holds the handle and the percent-encoded return URI,
        // where ":" becomes %3A, "/" becomes %2F, "?" becomes %3F and "=" becomes %3D.
        assertTrue(url.startsWith(server.url) && handle.redirectHandle.handle in url && "https%3A%2F%2Fapp.example%2Fback%3Fx%3D1" in url, url)
        val result = assertIs<Response.Result<AccountsResult>>(client.confirmAccounts(ticket, handle.redirectHandle.context))
        // Every account at Redirect Bank has an AT IBAN.
        assertTrue(result.productData.data.all { it.iban!!.startsWith("AT") })
    }

    @Test
    fun `with a redirect URI set the server answers Redirect, and confirm finishes`() = runBlocking<Unit> {
        val ticket = Ticket.Balances(server.ticket("Balances"))
        // Once the client has a redirect URI, the same bank answers with a Redirect whose URL
        // carries that URI, encoded, as redirect_uri.
        client.setRedirectUri("https://app.example/done")
        val redirect = assertIs<Response.Redirect<BalancesResult>>(client.balances(ticket, StandIn.alice("Redirect Bank"), emptyList()))
        assertTrue("redirect_uri=https%3A%2F%2Fapp.example%2Fdone" in redirect.redirect.url)
        assertIs<Response.Result<BalancesResult>>(client.confirmBalances(ticket, redirect.redirect.context))
    }
}
