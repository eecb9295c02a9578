/*
 * Builds settlement answers with StandInAttestation.settlementResponse, replaces single JSON
 * fields, and checks that KeySettlement.verify throws the expected KeySettlementError for each.
 * StandInAttestation's ARK and ASK serve as roots. Its system-version key is the only trusted key
 * unless a test passes another map. Each answer is turned back into bytes because verify takes raw
 * response bytes.
 */
package tech.galrotix.routex.settlement

import java.security.MessageDigest
import kotlin.io.encoding.Base64
import kotlin.test.Test
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import tech.galrotix.routex.stub.StandInAttestation

/** Each refusal of KeySettlement.verify past the report checks, on stand-in answers. */
class KeySettlementRulesTest {
    private val standIn = StandInAttestation()
    private val roots = VcekRootStore.Pem(standIn.arkPem, standIn.askPem)
    private val keys = mapOf(standIn.systemVersionKeyId to standIn.systemVersionPublicKey)
    private val clientKeys = ChaChaBox.generateKeys()
    /**
     * This sealed payload holds a 32-byte public key and a session id. One test drops the
     * sessionId to trigger a refusal.
     */
    private val payload = """{"publicKey":"${Base64.encode(ByteArray(32) { 9 })}","sessionId":"s-1"}"""

    private fun box(text: String = payload, to: ChaChaBoxPublicKey = clientKeys.publicKey) = ChaChaBox.seal(to, text.encodeToByteArray())

    private fun answer(box: ByteArray, vararg replaced: Pair<String, Any>): ByteArray {
        // settlementResponse binds a fresh report to the SHA-256 of this box, so only fields
        // replaced afterwards can break that binding.
        val json = standIn.settlementResponse(box).toMutableMap()
        // A JsonObject replacement goes in as it is. Any other replacement must be a String and
        // becomes a JSON string, and other types throw ClassCastException here.
        for ((key, value) in replaced) json[key] = value as? JsonObject ?: JsonPrimitive(value as String)
        return JsonObject(json).toString().encodeToByteArray()
    }

    /**
     * The exception is returned so that a test can inspect its cause.
     */
    private inline fun <reified E : KeySettlementError> refused(answer: ByteArray, systemVersionKeys: Map<String, ByteArray> = keys): E =
        assertFailsWith<E> { KeySettlement.verify(answer, clientKeys, roots, Requirements.default, systemVersionKeys) }

    @Test
    fun `a box other than the one the report is bound to is refused`() {
        val bound = standIn.settlementResponse(box())
        // Two separate seal calls give different boxes. The report bound to the first box, moved
        // into an answer that carries the second, no longer matches that box's hash. trim drops
        // the quotes that toString leaves around a JSON string.
        refused<KeySettlementError.ChachaBoxBindingMismatch>(answer(box(), "attestationReport" to bound.getValue("attestationReport").toString().trim('"')))
    }

    @Test
    fun `a launch measurement that differs from the report's is refused`() {
        val box = box()
        // The report is correctly bound to this box's SHA-256.
        val report = standIn.report(MessageDigest.getInstance("SHA-256").digest(box))
        // One bit of the launch measurement at 0x090 is flipped, and the report is signed again.
        // Only the comparison with the measurement in the signed system version can then fail.
        report[0x090] = (report[0x090].toInt() xor 1).toByte()
        refused<KeySettlementError.MeasurementMismatch>(answer(box, "attestationReport" to Base64.encode(standIn.sign(report))))
    }

    @Test
    fun `an unknown system-version key and a bad system-version signature are refused`() {
        // With an empty key map, no key id is known, so the cause is UnknownKeyId.
        assertIs<SystemVersionDecodeError.UnknownKeyId>(refused<KeySettlementError.SystemVersionInvalid>(answer(box()), emptyMap()).cause)
        val box = box()
        val systemVersion = standIn.settlementResponse(box).getValue("systemVersion").jsonObject
        // The signed message includes ref, so changing ref while keeping the old signature fails
        // signature verification.
        val forged = JsonObject(systemVersion + ("ref" to JsonPrimitive("forged")))
        assertIs<SystemVersionDecodeError.InvalidSignature>(refused<KeySettlementError.SystemVersionInvalid>(answer(box, "systemVersion" to forged)).cause)
    }

    @Test
    fun `malformed JSON and base64 are refused as malformed responses`() {
        // Text that is not JSON at all maps to MalformedResponse, as does the chachaBox field
        // below that is not Base64.
        refused<KeySettlementError.MalformedResponse>("{not json".encodeToByteArray())
        refused<KeySettlementError.MalformedResponse>(answer(box(), "chachaBox" to "not base64!"))
    }

    @Test
    fun `a box for another key and a payload without session id are refused`() {
        // The report is still bound to this box, but the box is sealed to another key, so
        // clientKeys cannot open it.
        refused<KeySettlementError.ChachaBoxDecryptFailed>(answer(box(to = ChaChaBox.generateKeys().publicKey)))
        // This payload opens, but without a sessionId it fails payload decoding.
        refused<KeySettlementError.InvalidSealedPayload>(answer(box("""{"publicKey":"${Base64.encode(ByteArray(32))}"}""")))
    }
}
