/*
 * Routes every sealed payload and request for a ticket through one cached Settlement, so a
 * ticket's cipher state is shared across calls. The mutex-guarded map keyed by ticket id is the
 * main shared state, alongside the redirect URI and the last trace id. Both request and
 * sealPayload look up that map and settle before sealing anything with the settlement. Responses
 * are unsealed with the same settlement, and statuses of 400 or above become errors through
 * RoutexErrorDispatcher once the body has been unsealed.
 */
package tech.galrotix.routex.settlement.internal

import io.ktor.http.headers
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tech.galrotix.routex.models.InternalRoutexApi
import tech.galrotix.routex.models.RoutexErrorDispatcher
import tech.galrotix.routex.models.Ticket
import tech.galrotix.routex.models.TraceId
import tech.galrotix.routex.settlement.RoutexClientError
import tech.galrotix.routex.settlement.SettleResult
import tech.galrotix.routex.settlement.Settlement
import tech.galrotix.routex.settlement.SystemVersionEntry
import tech.galrotix.routex.settlement.generated.ROUTEX_CLIENT_VERSION
import tech.galrotix.routex.transport.HttpMethod
import tech.galrotix.routex.transport.HttpRequest

/**
 * Encryption + transport orchestration around a per-ticket [Settlement].
 *
 * Every cryptographic operation is delegated to the [Settlement] created by
 * [settlementFactory]; the settlement also carries the HTTP transport and base URL.
 *
 * Per-call:
 *  1. Resolve (or create) the cached [Settlement] keyed by ticket id.
 *     [sealPayload] and [request] share the same lookup.
 *  2. Settle the ticket.
 *  3. seal(ticket) (and seal(body) when present) with the per-ticket box,
 *     base64 the sealed ticket, and add the routex headers (including
 *     `yaxi-session-id` from the settle result).
 *  4. Send the request (POST with a body, GET without) via the settlement's transport.
 *  5. Unseal the response body with the same box.
 */
@OptIn(ExperimentalEncodingApi::class)
@InternalRoutexApi
internal class RoutexClientCore(
    val settlementFactory: () -> Settlement,
) {
    /**
     * Sent both in the settle headers and in every request's client-version header, so both steps
     * identify the client the same way.
     */
    private val clientVersion: String = "$routexClientPlatform/$ROUTEX_CLIENT_VERSION"

    /**
     * Null by default; once set, every later request carries the redirect-uri header until null is
     * passed again.
     */
    private var redirectUri: String? = null

    /** Last server-echoed [TraceId] from the most recent [request]. */
    var traceId: TraceId? = null
        /**
         * Written only when a response has a trace header that decodes and unseals; otherwise the
         * value from an earlier request stays.
         */
        private set

    /**
     * One Settlement per ticket id, created lazily and never removed here, so repeated calls for
     * the same ticket reuse its state.
     */
    private val settlements: MutableMap<String, Settlement> = mutableMapOf()
    /**
     * Makes the check-and-create in getOrCreateSettlement atomic, so two coroutines with the same
     * ticket id cannot each build a settlement.
     */
    private val settlementsMutex = Mutex()

    fun setRedirectUri(uri: String?) {
        redirectUri = uri
    }

    /**
     * System version of the cached settlement for [ticketId], or null when none exists.
     */
    fun systemVersionFor(ticketId: String): SystemVersionEntry? =
        settlements[ticketId]?.systemVersion

    /**
     * Settle [ticketId] (creating a [Settlement] if one is not yet
     * cached) and seal [plaintext] against that ticket's per-ticket box. The
     * sealed bytes are returned to the caller.
     *
     * @throws RoutexClientError.SealingFailed on `ChaChaBox.seal` failure.
     */
    suspend fun sealPayload(ticketId: String, plaintext: ByteArray): ByteArray {
        val settlement = getOrCreateSettlement(ticketId)
        // Settling comes before sealing, in the same order that request uses.
        settle(settlement, ticketId)
        return settlement.sealWith(plaintext)
    }

    /**
     * Run a sealed request against [path] using [ticket] and [body]:
     * POST when [body] is present, GET otherwise.
     *
     * @param ticket The [Ticket] whose settlement drives the per-ticket cipher.
     * @param path   The endpoint, joined onto the settlement's base URL.
     * @param body   The JSON body bytes (un-sealed), sealed before sending.
     */
    suspend fun request(
        ticket: Ticket,
        path: String,
        body: ByteArray?,
    ): ByteArray {
        // The same string is the map key and the ticket-id header value.
        val ticketId = ticket.id.toString()
        val settlement = getOrCreateSettlement(ticketId)
        val settled = settle(settlement, ticketId)
        // The raw ticket text is only ever sent sealed and base64-encoded in the ticket header.
        val sealedTicket = settlement.sealWith(ticket.raw.encodeToByteArray())
        // A null body stays null, which makes the request a GET with no Content-Type.
        val sealedBody = body?.let { settlement.sealWith(it) }

        val requestHeaders = headers {
            append("User-Agent", USER_AGENT)
            append(HEADER_CLIENT_VERSION, clientVersion)
            append(HEADER_TICKET_ID, ticketId)
            append(HEADER_TICKET, Base64.encode(sealedTicket))
            append(HEADER_SESSION_ID, settled.sessionId)
            append("Accept", MEDIA_TYPE)
            // The header is left out entirely when no redirect URI is set.
            redirectUri?.let { append(HEADER_REDIRECT_URI, it) }
            if (body != null) append("Content-Type", "application/json")
        }

        // For example, a 10-byte body gives a POST carrying 10 sealed bytes, while a null body
        // gives a GET with no body.
        val request = HttpRequest(
            if (body != null) HttpMethod.POST else HttpMethod.GET,
            settlement.baseUrl.joinUrl(path),
            requestHeaders,
            sealedBody,
        )

        val response = settlement.httpTransport.execute(request)

        val traceIdB64 = response.headers[HEADER_TRACE_ID]
        if (traceIdB64 != null) {
            // Base64 errors and unseal failures are both swallowed, so a bad trace header never
            // fails the request and leaves traceId unchanged.
            try {
                val traceIdSealed = Base64.decode(traceIdB64)
                val traceIdPlain = settlement.unsealWith(traceIdSealed)
                traceId = TraceId(traceIdPlain)
            } catch (_: IllegalArgumentException) {
                // A malformed or unreadable trace id is ignored.
            } catch (_: RoutexClientError.UnsealingFailed) {
            }
        }

        // For statuses of 400 or above, fallback lets an unsealable error body reach the
        // dispatcher raw; for lower statuses, an unseal failure throws UnsealingFailed.
        val plaintextBody = settlement.unsealBestEffort(response.body, response.status >= HTTP_ERROR_BAD_REQUEST)

        // For example, 404 is dispatched as an error and 399 returns the body.
        if (response.status >= HTTP_ERROR_BAD_REQUEST) {
            throw RoutexErrorDispatcher.dispatch(response.status, plaintextBody.decodeToString())
        }

        return plaintextBody
    }

    /**
     * Settling sends no ticket or session header, because the session id used by request comes
     * from this result.
     */
    private suspend fun settle(settlement: Settlement, ticketId: String): SettleResult =
        settlement.settle(
            mapOf(
                "User-Agent" to USER_AGENT,
                HEADER_CLIENT_VERSION to clientVersion,
                HEADER_TICKET_ID to ticketId,
            )
        )

    private suspend fun getOrCreateSettlement(ticketId: String): Settlement =
        settlementsMutex.withLock {
            // The factory runs only on a miss, and it runs while the lock is held.
            settlements.getOrPut(ticketId) { settlementFactory() }
        }

    /**
     * Wrappers around [Settlement.seal] / [Settlement.unseal] that turn cipher failures into
     * [RoutexClientError.SealingFailed] / [RoutexClientError.UnsealingFailed].
     */
    private fun Settlement.sealWith(plaintext: ByteArray): ByteArray = try {
        // Any exception is wrapped, so callers see only SealingFailed, with the original exception
        // kept as the cause.
        seal(plaintext)
    } catch (e: Exception) {
        throw RoutexClientError.SealingFailed(
            "ChaChaBox.seal failed: ${e.message}",
            cause = e,
        )
    }

    private fun Settlement.unsealWith(ciphertext: ByteArray): ByteArray = try {
        unseal(ciphertext)
    } catch (e: Exception) {
        throw RoutexClientError.UnsealingFailed(
            "ChaChaBox.unseal failed: ${e.message}",
            cause = e,
        )
    }

    /**
     * Unseals a response body; an empty body is returned as is. When [fallback] is set,
     * a body that cannot be unsealed is returned raw instead of failing.
     */
    private fun Settlement.unsealBestEffort(body: ByteArray, fallback: Boolean): ByteArray {
        // An empty body skips unsealing, so an empty response never fails here, whatever its
        // status.
        if (body.isEmpty()) {
            return body
        }
        return try {
            unseal(body)
        } catch (e: Exception) {
            if (!fallback) {
                throw RoutexClientError.UnsealingFailed(
                    "response unseal failed: ${e.message}",
                    cause = e,
                )
            }
            // Reached only for error statuses, where the undecrypted body goes on to the
            // dispatcher.
            body
        }
    }

}
