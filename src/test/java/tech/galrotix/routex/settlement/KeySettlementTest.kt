/*
 * Posts one key-settlement request over the default HTTP transport to the shared StandInServer.
 * KeySettlement.verify then runs on its answer twice: against the server's own ARK and ASK, which
 * succeeds, and against VcekRootStore.Amd, which breaks the certificate chain. The answer is
 * fetched when each test-class instance is built. StandIn starts the server lazily and shares it
 * across test classes.
 */
package tech.galrotix.routex.settlement

import io.ktor.http.Url
import io.ktor.http.headers
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlinx.coroutines.runBlocking
import tech.galrotix.routex.stub.StandInServer
import tech.galrotix.routex.transport.HttpMethod
import tech.galrotix.routex.transport.HttpRequest
import tech.galrotix.routex.transport.defaultHttpTransport

class KeySettlementTest {
    private val server = StandIn.server
    /**
     * The keys are cast to V1 so that x25519Public can be read for the request body.
     */
    private val clientKeys = ChaChaBox.generateKeys() as ChaChaBoxKeys.V1

    /** The stand-in's answer to a key settlement for [clientKeys]. */
    private val answer: ByteArray = runBlocking {
        // runBlocking inside the property initializer makes construction wait for the HTTP answer.
        // Only the body is kept, and the status is not checked.
        defaultHttpTransport().execute(
            HttpRequest(
                HttpMethod.POST,
                Url(server.url + "/key-settlement"),
                headers { append("yaxi-ticket-id", "3f1c2d4e-5a6b-4c7d-8e9f-0a1b2c3d4e5f") },
                """{"publicKey":"${kotlin.io.encoding.Base64.encode(clientKeys.x25519Public)}"}""".encodeToByteArray(),
            ),
        ).body
    }

    @Test
    fun `verify accepts a settlement answer under the stand-in's roots and unseals its session key`() {
        val result = KeySettlement.verify(
            answer, clientKeys, VcekRootStore.Pem(server.arkPem, server.askPem), Requirements.default, server.signingKeys,
        )
        // The session id is checked only by its length: 36 characters, the length of a hyphenated
        // UUID.
        assertEquals(36, result.sessionId.length)
        assertEquals(server.systemVersionKeyId, result.systemVersion.signature.keyId)
    }

    @Test
    fun `verify refuses the same answer under AMD's roots`() {
        val error = assertFailsWith<KeySettlementError.AttestationVerificationFailed> {
            KeySettlement.verify(answer, clientKeys, VcekRootStore.Amd, Requirements.default, server.signingKeys)
        }
        // The chain failure arrives wrapped, with ChainBroken as the cause.
        assertIs<VcekChainError.ChainBroken>(error.cause)
    }
}

/** One stand-in for the settlement tests. */
internal object StandIn {
    /**
     * lazy starts the server on first access only, and each test class that reads StandIn.server
     * shares that one instance.
     */
    val server: StandInServer by lazy { StandInServer.start() }
}
