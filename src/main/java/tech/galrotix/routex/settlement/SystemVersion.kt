package tech.galrotix.routex.settlement

import kotlin.io.encoding.Base64
import tech.galrotix.routex.settlement.internal.ed25519Verify

/**
 * Standalone verifier for a [SystemVersionEntry]. Returns the inner
 * [LaunchMeasurement] on success — there is no "verified entry" wrapper.
 *
 * The signature covers the plain concatenation of `kind`, the decimal `generation`,
 * the `createdAt` string (with a trailing "Z" rewritten to "+00:00"), `ref` and the
 * measurement bytes. Non-suspend (pure local compute).
 */
public object SystemVersion {

    public fun verify(
        entry: SystemVersionEntry,
        verifyingKeys: Map<String, ByteArray>,
    ): LaunchMeasurement {
        val key = verifyingKeys[entry.signature.keyId]
            ?: throw SystemVersionDecodeError.UnknownKeyId(entry.signature.keyId)

        val signatureBytes = try {
            Base64.Default.decode(entry.signature.value)
        } catch (e: IllegalArgumentException) {
            throw SystemVersionDecodeError.MalformedInput("signature value is not valid base64", e)
        }

        // Normalize a trailing "Z" to "+00:00" before building the signed message.
        val createdAtNormalized = if (entry.rawCreatedAt.endsWith("Z")) {
            entry.rawCreatedAt.dropLast(1) + "+00:00"
        } else {
            entry.rawCreatedAt
        }

        val bytes = when (val m = entry.launchMeasurement) {
            is LaunchMeasurement.V1 -> m.bytes
        }

        val wire = buildString {
            append(entry.kind)
            append(entry.generation.toString())
            append(createdAtNormalized)
            append(entry.ref)
        }
        val message = wire.encodeToByteArray() + bytes

        val ok = try {
            ed25519Verify(key, message, signatureBytes)
        } catch (e: Exception) {
            throw SystemVersionDecodeError.InvalidSignature(
                "system-version signature verification threw: ${e.message}", e,
            )
        }
        if (!ok) {
            throw SystemVersionDecodeError.InvalidSignature()
        }
        return entry.launchMeasurement
    }
}
