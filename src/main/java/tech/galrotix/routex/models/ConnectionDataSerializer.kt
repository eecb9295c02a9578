/*
 * Lets ConnectionData, whose @Serializable annotation names this object, travel as one Base64 text
 * value: serialize encodes the bytes field and deserialize builds a new ConnectionData from the
 * decoded string, in the same way as ConfirmationContextSerializer.
 */
package tech.galrotix.routex.models

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object ConnectionDataSerializer : KSerializer<ConnectionData> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(
        "tech.galrotix.routex.models.ConnectionData",
        PrimitiveKind.STRING
    )

    @OptIn(ExperimentalEncodingApi::class)
    override fun serialize(encoder: Encoder, value: ConnectionData) {
        // The default Base64 uses the standard alphabet with padding, so the bytes 1, 2, 3 encode
        // as AQID.
        encoder.encodeString(Base64.encode(value.bytes))
    }

    @OptIn(ExperimentalEncodingApi::class)
    override fun deserialize(decoder: Decoder): ConnectionData {
        return ConnectionData(Base64.decode(decoder.decodeString()))
    }
}
