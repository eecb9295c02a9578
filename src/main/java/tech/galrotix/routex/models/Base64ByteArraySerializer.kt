/*
 * Writes a ByteArray as a single Base64 string and reads it back with the same standard alphabet.
 */
package tech.galrotix.routex.models

import kotlin.io.encoding.Base64
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Encodes a `ByteArray` as a Base64 string (`kotlin.io.encoding.Base64.Default`) instead of
 * kotlinx.serialization's default JSON array of numbers.
 */
object Base64ByteArraySerializer : KSerializer<ByteArray> {
    /**
     * The STRING kind lets formats treat the bytes as a plain string; for example, bytes 1, 2, 3
     * become "AQID".
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("tech.galrotix.routex.models.Base64ByteArray", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: ByteArray) {
        encoder.encodeString(Base64.encode(value))
    }

    override fun deserialize(decoder: Decoder): ByteArray {
        // Malformed input or missing padding makes decode throw IllegalArgumentException.
        return Base64.decode(decoder.decodeString())
    }
}
