/*
 * Verifies a settlement response and extracts the server's session key from it. verify decodes the
 * JSON response, checks the attestation report against the VCEK roots and requirements, ties the
 * sealed box to that report through its hash, and checks the signed system version's launch
 * measurement against the report's measurement. Only after all of that does it unseal the box and
 * parse its JSON payload. Every failure surfaces as a KeySettlementError subtype, with the
 * underlying exception kept as its cause. One lenient Json instance is shared by response decoding
 * and payload decoding.
 */
package tech.galrotix.routex.settlement

import kotlin.io.encoding.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import tech.galrotix.routex.settlement.internal.sha256

public object KeySettlement {

    /**
     * Returns the server public key, the session id and the response's system version string only
     * when every check passes; the first failing check throws and nothing after it runs.
     */
    public fun verify(
        responseBytes: ByteArray,
        clientKeys: ChaChaBoxKeys,
        vcekRoots: VcekRootStore,
        requirements: Requirements,
        systemVersionKeys: Map<String, ByteArray>,
    ): SettleResult {
        val response = decodeResponse(responseBytes)
        val reportBytes = decodeBase64(response.attestationReport, "attestationReport")
        val chachaBoxBytes = decodeBase64(response.chachaBox, "chachaBox")

        // Each verifier error family is rewrapped as AttestationVerificationFailed with a prefix
        // naming the stage, so callers catch a single type; other exception types are not caught
        // here.
        val report = try {
            ReportVerifier.verifyBytes(reportBytes, response.vcek, vcekRoots, requirements).first
        } catch (e: AttestationReportDecodeError) {
            throw KeySettlementError.AttestationVerificationFailed("attestation report parse failed: ${e.message}", e)
        } catch (e: VcekChainError) {
            throw KeySettlementError.AttestationVerificationFailed("VCEK chain verification failed: ${e.message}", e)
        } catch (e: ReportVerificationError) {
            throw KeySettlementError.AttestationVerificationFailed("attestation verification failed: ${e.message}", e)
        }

        // The first 32 bytes of report_data must carry the SHA-256 of the sealed box.
        val chachaHash = sha256(chachaBoxBytes)
        // Only bytes 0 to 31 are compared; the rest of reportData is not checked here.
        val reportBinding = report.reportData.copyOfRange(0, 32)
        if (!chachaHash.contentEquals(reportBinding)) {
            throw KeySettlementError.ChachaBoxBindingMismatch()
        }

        // Runs only after the binding check, so the signed system version is compared against a
        // report already tied to this sealed box.
        val measurement = try {
            SystemVersion.verify(response.systemVersion, systemVersionKeys)
        } catch (e: SystemVersionDecodeError) {
            throw KeySettlementError.SystemVersionInvalid("system version verification failed: ${e.message}", e)
        }

        // The when covers every variant of the sealed LaunchMeasurement, so adding a variant
        // forces a matching comparison branch here.
        when (measurement) {
            is LaunchMeasurement.V1 -> {
                if (!measurement.bytes.contentEquals(report.measurement)) {
                    throw KeySettlementError.MeasurementMismatch()
                }
            }
        }

        // Decryption comes last, so the client keys are never applied to a box that failed the
        // attestation, binding or measurement checks.
        val plaintext = try {
            ChaChaBox.unseal(clientKeys, chachaBoxBytes)
        } catch (e: ChaChaBoxDecryptError) {
            throw KeySettlementError.ChachaBoxDecryptFailed("chacha box decryption failed: ${e.message}", e)
        }

        // The payload format follows the client key version; V1 expects a JSON object with a
        // base64 publicKey and a sessionId string.
        return when (clientKeys) {
            is ChaChaBoxKeys.V1 -> {
                val (serverPublic, sessionId) = decodeSealedPayloadV1(plaintext)
                SettleResult(
                    serverPublic,
                    sessionId,
                    response.systemVersion,
                )
            }
        }
    }

    private fun decodeSealedPayloadV1(plaintext: ByteArray): Pair<ChaChaBoxPublicKey, String> {
        val text = plaintext.decodeToString()
        val obj = try {
            json.decodeFromString<JsonObject>(text)
        } catch (e: Exception) {
            throw KeySettlementError.InvalidSealedPayload("sealed plaintext is not a JSON object: ${e.message}", e)
        }
        // A missing key throws InvalidSealedPayload, while extra keys are ignored.
        val publicKey = obj["publicKey"]?.jsonPrimitive?.content
            ?: throw KeySettlementError.InvalidSealedPayload("sealed payload missing publicKey")
        val sessionId = obj["sessionId"]?.jsonPrimitive?.content
            ?: throw KeySettlementError.InvalidSealedPayload("sealed payload missing sessionId")
        val serverPublic = try {
            Base64.decode(publicKey)
        } catch (e: IllegalArgumentException) {
            throw KeySettlementError.InvalidSealedPayload("sealed payload publicKey not valid base64: ${e.message}", e)
        }
        return ChaChaBoxPublicKey.V1(serverPublic) to sessionId
    }

    /**
     * ignoreUnknownKeys lets responses and sealed payloads carry fields this code does not read
     * without failing to decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private fun decodeResponse(responseBytes: ByteArray): SettlementResponse {
        val text = responseBytes.decodeToString()
        return try {
            json.decodeFromString<SettlementResponse>(text)
        } catch (e: Exception) {
            throw KeySettlementError.MalformedResponse("failed to decode settlement response JSON: ${e.message}", e)
        }
    }

    /**
     * The field name goes into the error message so a caller can tell which response field was
     * malformed.
     */
    private fun decodeBase64(value: String, field: String): ByteArray {
        return try {
            Base64.decode(value)
        } catch (e: IllegalArgumentException) {
            throw KeySettlementError.MalformedResponse("$field is not valid base64: ${e.message}", e)
        }
    }

}
