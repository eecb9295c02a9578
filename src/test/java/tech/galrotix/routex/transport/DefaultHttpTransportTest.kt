/*
 * Runs defaultHttpTransport against the shared StandInServer and against a closed port. A 401
 * answer comes back with its status and body instead of being thrown. A failed connection throws
 * HttpError.
 */
package tech.galrotix.routex.transport

import io.ktor.http.Headers
import io.ktor.http.Url
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import tech.galrotix.routex.settlement.StandIn

class DefaultHttpTransportTest {
    @Test
    fun `error statuses come back as answers and a refused connection as HttpError`() = runBlocking<Unit> {
        val answer = defaultHttpTransport().execute(HttpRequest(HttpMethod.GET, Url(StandIn.server.url + "/accounts/service"), Headers.Empty, null))
        assertEquals(401, answer.status)
        assertEquals("""{"Unauthorized":{"userMessage":"unknown session"}}""", answer.body.decodeToString())
        // Binding port 0 and closing the socket right away gives a port that most likely has no
        // listener, so the connection is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertFailsWith<HttpError> {
            defaultHttpTransport().execute(HttpRequest(HttpMethod.GET, Url("http://127.0.0.1:$closedPort/"), Headers.Empty, null))
        }
    }
}
