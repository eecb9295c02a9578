/*
 * Writes a ConnectionId as its prefixed toString text and reads it back through the string
 * constructor, so connection-<uuid> round-trips as one primitive string.
 */
package tech.galrotix.routex.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object ConnectionIdSerializer : KSerializer<ConnectionId> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(
        "tech.galrotix.routex.models.ConnectionId",
        PrimitiveKind.STRING
    )

    override fun serialize(encoder: Encoder, value: ConnectionId) {
        encoder.encodeString(value.toString())
    }

    override fun deserialize(decoder: Decoder): ConnectionId {
        // Input without the prefix is also accepted, and malformed UUID text throws during
        // decoding.
        return ConnectionId(decoder.decodeString())
    }
}
