/*
 * Carries a ConfirmationContext through kotlinx.serialization as one Base64 string: serialize
 * encodes its bytes and deserialize decodes the string into a new ConfirmationContext.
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

object ConfirmationContextSerializer : KSerializer<ConfirmationContext> {
    /**
     * The STRING kind lets formats such as JSON write the value as a plain quoted string rather
     * than as an object.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(
        "tech.galrotix.routex.models.ConfirmationContext",
        PrimitiveKind.STRING
    )

    @OptIn(ExperimentalEncodingApi::class)
    override fun serialize(encoder: Encoder, value: ConfirmationContext) {
        encoder.encodeString(Base64.encode(value.bytes))
    }

    @OptIn(ExperimentalEncodingApi::class)
    override fun deserialize(decoder: Decoder): ConfirmationContext {
        // Base64.decode throws IllegalArgumentException on malformed input, so the whole decode
        // fails.
        return ConfirmationContext(Base64.decode(decoder.decodeString()))
    }
}
