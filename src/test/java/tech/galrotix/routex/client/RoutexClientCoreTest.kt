/*
 * Checks how the request core deals with headers it cannot use. Changing wraps the default
 * transport and can rewrite each outgoing request before it is sent, each incoming response after
 * it arrives, or both. One test swaps the session header for a value the server does not know; the
 * other replaces the trace header on answers with bad values.
 */
package tech.galrotix.routex.client

import io.ktor.http.Headers
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import tech.galrotix.routex.models.AccountField
import tech.galrotix.routex.models.Response
import tech.galrotix.routex.models.Unauthorized
import tech.galrotix.routex.transport.HttpRequest
import tech.galrotix.routex.transport.HttpResponse
import tech.galrotix.routex.transport.HttpTransport
import tech.galrotix.routex.transport.defaultHttpTransport

/** The request core's handling of answers it cannot unseal, through a transport that changes them. */
class RoutexClientCoreTest {
    /**
     * Both lambdas default to identity, so a test overrides only the side it changes.
     */
    private class Changing(
        val request: (HttpRequest) -> HttpRequest = { it },
        val response: (HttpResponse) -> HttpResponse = { it },
    ) : HttpTransport {
        private val inner = defaultHttpTransport()
        // The request is rewritten before the inner transport sends it, and the response after it
        // returns.
        override suspend fun execute(request: HttpRequest) = response(inner.execute(request(request)))
    }

    @Test
    fun `an error answer whose body cannot be unsealed is still dispatched as a typed error`() = runBlocking<Unit> {
        // Only requests that already carry yaxi-session-id are changed. set replaces the value
        // rather than adding a second one, and requests without the header go out as they are.
        val foreignSession = Changing(request = { request ->
            if (request.headers["yaxi-session-id"] == null) request else HttpRequest(
                request.method, request.url,
                Headers.build { appendAll(request.headers); set("yaxi-session-id", "not-a-session") }, request.body,
            )
        })
        // The server's error body for the unknown session cannot be unsealed, yet it still arrives
        // as Unauthorized carrying the server's userMessage.
        val error = assertFailsWith<Unauthorized> {
            StandIn.client(foreignSession).accounts(StandIn.accountsTicket(), StandIn.alice(), listOf(AccountField.Iban))
        }
        assertEquals("unknown session", error.userMessage)
    }

    @Test
    fun `a trace header that does not decode or unseal is ignored`() = runBlocking<Unit> {
        // The two values cover a header that does not decode and one that does not unseal.
        for (badTrace in listOf("not base64!", "AAAA")) {
            // A new client for each value keeps a traceId from one pass from hiding the next
            // pass's result.
            val client = StandIn.client(Changing(response = { response ->
                if (response.headers["yaxi-trace-id"] == null) response else HttpResponse(
                    response.status, Headers.build { appendAll(response.headers); set("yaxi-trace-id", badTrace) }, response.body,
                )
            }))
            // The bad header does not fail the call: the job still returns a Result.
            assertIs<Response.Result<*>>(client.accounts(StandIn.accountsTicket(), StandIn.alice(), listOf(AccountField.Iban)))
            // The unusable header leaves traceId null rather than holding a bad value.
            assertNull(client.traceId)
        }
    }
}
