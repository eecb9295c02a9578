/*
 * Runs a one-time key exchange with a server, then uses its outcome to encrypt outgoing payloads
 * and decrypt incoming ones. settle posts the client public key as JSON, turns error statuses into
 * dispatched exceptions, passes the reply to KeySettlement.verify and caches the verified result
 * behind a mutex. isSettled, sessionId, systemVersion and seal all read that cached result, so
 * seal needs a successful settle first. unseal and getClientPublicKey use only the client keypair
 * and work at any time.
 */
package tech.galrotix.routex.settlement

import io.ktor.http.Url
import io.ktor.http.headers
import kotlin.io.encoding.Base64
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import tech.galrotix.routex.models.InternalRoutexApi
import tech.galrotix.routex.models.RoutexErrorDispatcher
import tech.galrotix.routex.models.routexJson
import tech.galrotix.routex.settlement.internal.joinUrl
import tech.galrotix.routex.transport.HttpMethod
import tech.galrotix.routex.transport.HttpRequest
import tech.galrotix.routex.transport.HttpTransport

/**
 * Any status at or above this, such as 400 or 503, is treated as failure; lower statuses,
 * including 3xx, go on to verification.
 */
private const val HTTP_ERROR_BAD_REQUEST = 400

/**
 * Driver for the key settlement handshake.
 *
 * The client POSTs the public half of its keypair to `<base-url>/<path>`;
 * the response is checked with [KeySettlement.verify]. The verified result
 * is cached for the lifetime of the [Settlement] instance.
 *
 * @property baseUrl Operator endpoint used as the join target for [settle].
 * @property httpTransport Transport used for the settlement request.
 * @property signingKeys Map of signing key id → raw public-key bytes,
 *   forwarded to [KeySettlement.verify].
 * @property requirements Acceptance thresholds forwarded to
 *   [KeySettlement.verify]. Defaults to [Requirements.default].
 * @property path URL path appended to [baseUrl] when settling. Defaults to
 *   [DEFAULT_SETTLEMENT_PATH].
 * @property clientKeys Client keypair, generated at construction time by
 *   default. Its public key is sent to the server and it is used to
 *   [unseal] responses.
 */
class Settlement internal constructor(
    internal val baseUrl: Url,
    internal val httpTransport: HttpTransport,
    private val signingKeys: Map<String, ByteArray>,
    private val requirements: Requirements = Requirements.default,
    private val path: String = DEFAULT_SETTLEMENT_PATH,
    private val clientKeys: ChaChaBoxKeys = ChaChaBox.generateKeys(),
) {
    /**
     * Fixed per instance rather than taken as a constructor argument, so every Settlement verifies
     * against the same root store.
     */
    private val vcekRoots: VcekRootStore = VcekRootStore.Amd

    /**
     * Taken only by settle; the accessors and seal read the cached result without it.
     */
    private val mutex = Mutex()

    // Volatile so concurrent readers see the completed value without
    // explicit synchronization.
    @Volatile
    private var settled: SettleResult? = null

    /**
     * Uses the default signing keys and default requirements.
     */
    @InternalRoutexApi
    constructor(baseUrl: Url, httpTransport: HttpTransport) :
        this(baseUrl, httpTransport, YaxiSystemVersionKeys.DEFAULT, Requirements.default)

    /**
     * Uses the caller's signing keys with default requirements.
     */
    @InternalRoutexApi
    constructor(baseUrl: Url, httpTransport: HttpTransport, signingKeys: Map<String, ByteArray>) :
        this(baseUrl, httpTransport, signingKeys, Requirements.default)

    /** True once [settle] has succeeded. */
    internal fun isSettled(): Boolean = settled != null

    /** Server-assigned session id, or null before settlement. */
    internal val sessionId: String? get() = settled?.sessionId

    /** The system version entry of the verified settlement, or null before settlement. */
    internal val systemVersion: SystemVersionEntry? get() = settled?.systemVersion

    /**
     * Runs the settlement handshake.
     *
     * The first successful call does the work, every subsequent call returns
     * the cached [SettleResult]. The [mutex] serialises the network
     * round-trip so two racing callers don't both issue the request.
     *
     * On failure the method aborts without writing [settled], so a later
     * retry can succeed.
     *
     * @param extraHeaders Additional headers appended to the request.
     * @return The verified handshake result.
     */
    internal suspend fun settle(extraHeaders: Map<String, String> = emptyMap()): SettleResult = mutex.withLock {
        // Checked inside the lock, so a caller that waited while another finished settling returns
        // that result instead of sending a second request.
        settled?.let { return@withLock it }

        val response = httpTransport.execute(
            HttpRequest(
                method = HttpMethod.POST,
                url = baseUrl.joinUrl(path),
                headers = headers {
                    append("Accept", MEDIA_TYPE)
                    append("Content-Type", "application/json")
                    // Added after the fixed headers; with Ktor's append, a repeated Accept or
                    // Content-Type adds a second value rather than replacing the first.
                    extraHeaders.forEach { (name, value) -> append(name, value) }
                },
                body = settlementRequestBody(clientKeys),
            ),
        )

        // For example, a 404 has its body decoded as text and turned into an exception by the
        // dispatcher; throwing here leaves settled null.
        if (response.status >= HTTP_ERROR_BAD_REQUEST) {
            val body = response.body.decodeToString()
            throw RoutexErrorDispatcher.dispatch(response.status, body)
        }

        // Any exception from verification also propagates before the assignment below, so a failed
        // check never caches a result.
        val result = KeySettlement.verify(
            response.body,
            clientKeys,
            vcekRoots,
            requirements,
            signingKeys,
        )
        // Assigned only after verification succeeds and while the lock is still held, so readers
        // see either null or a fully verified result.
        settled = result
        result
    }

    /**
     * Seals [plaintext] with ChaChaBox under the server's public key from
     * [settle].
     *
     * @param plaintext Raw bytes to seal.
     * @return Sealed bytes wrapping [plaintext].
     * @throws KeySettlementError.NotReady if invoked before [settle] has
     *   completed successfully.
     */
    internal fun seal(plaintext: ByteArray): ByteArray {
        // Reads the volatile field without the mutex; null means no settle call has succeeded yet.
        val result = settled ?: throw KeySettlementError.NotReady()
        return ChaChaBox.seal(result.serverPublicKey, plaintext)
    }

    /**
     * Reverse of [seal], using the client keypair.
     *
     * @param ciphertext Sealed bytes to unwrap.
     * @return Plain bytes.
     */
    internal fun unseal(ciphertext: ByteArray): ByteArray =
        ChaChaBox.unseal(clientKeys, ciphertext)

    /** Public half of the client keypair. */
    internal fun getClientPublicKey(): ChaChaBoxPublicKey = clientKeys.publicKey

    /**
     * The when expression is exhaustive over key kinds, so a new ChaChaBoxKeys variant needs its
     * own branch here.
     */
    private fun settlementRequestBody(clientKeys: ChaChaBoxKeys): ByteArray =
        when (clientKeys) {
            is ChaChaBoxKeys.V1 -> {
                val body = buildJsonObject {
                    // Only the raw X25519 public half is sent, Base64 encoded, producing a body
                    // shaped like {"publicKey": "..."}.
                    put("publicKey", Base64.encode(clientKeys.x25519Public))
                }
                // Encoded with the shared routexJson configuration, then converted to UTF-8 bytes
                // for the request body.
                routexJson.encodeToString(JsonObject.serializer(), body).encodeToByteArray()
            }
        }
}

/**
 * Sent as the Accept header of the settlement request.
 */
private const val MEDIA_TYPE = "application/vnd.yaxi.v5"

/**
 * Default URL path for the settlement endpoint, appended to the operator
 * endpoint passed to [Settlement].
 */
const val DEFAULT_SETTLEMENT_PATH: String = "key-settlement"
