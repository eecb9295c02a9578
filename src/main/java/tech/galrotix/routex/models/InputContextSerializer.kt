/*
 * Converts an InputContext to and from one base64 string, so its raw bytes appear as a primitive
 * string value in any kotlinx.serialization format.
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

/**
 * Custom serializer that encodes [InputContext] as a base64-encoded string.
 */
@OptIn(ExperimentalEncodingApi::class)
public object InputContextSerializer : KSerializer<InputContext> {
    /**
     * The STRING kind makes formats such as JSON write the value as a bare string.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor(
            "tech.galrotix.routex.models.InputContext",
            PrimitiveKind.STRING,
        )

    override fun serialize(
        encoder: Encoder,
        value: InputContext,
    ) {
        encoder.encodeString(Base64.encode(value.bytes))
    }

    /**
     * Malformed base64 makes Base64.decode throw IllegalArgumentException, which propagates to the
     * caller.
     */
    override fun deserialize(decoder: Decoder): InputContext = InputContext(Base64.decode(decoder.decodeString()))
}
