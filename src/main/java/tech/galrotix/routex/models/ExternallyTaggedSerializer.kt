/*
 * Converts values to and from a JSON object with exactly one key, where the key names the variant
 * and its value holds the payload. Subclasses supply variantName and encodePayload for writing,
 * and childSerializer to pick the payload decoder when reading. Both directions accept only JSON
 * encoders and decoders and throw SerializationException for any other format.
 */
package tech.galrotix.routex.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject

/**
 * Serializes/deserializes enums using the externally tagged format:
 * `{"VariantName": payload}`.
 */
public abstract class ExternallyTaggedSerializer<T : Any>(
    serialName: String,
) : KSerializer<T> {
    /**
     * Class descriptor with the given name and no declared elements, since the shape is built by
     * hand as a JsonElement.
     */
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor(serialName)

    /** Returns the variant name for [value] (used for serialization). */
    protected abstract fun variantName(value: T): String

    /** Returns the serializer for the payload of the given variant. */
    protected abstract fun childSerializer(variant: String): KSerializer<out T>

    /** Returns the JSON payload written under the variant name. */
    protected abstract fun encodePayload(value: T): JsonElement

    override fun serialize(
        encoder: Encoder,
        value: T,
    ) {
        val jsonEncoder =
            encoder as? JsonEncoder
                ?: throw SerializationException("ExternallyTaggedSerializer only supports JSON")
        val payload = encodePayload(value)
        jsonEncoder.encodeJsonElement(
            JsonObject(mapOf(variantName(value) to payload)),
        )
    }

    override fun deserialize(decoder: Decoder): T {
        val jsonDecoder =
            decoder as? JsonDecoder
                ?: throw SerializationException("ExternallyTaggedSerializer only supports JSON")
        val element = jsonDecoder.decodeJsonElement()
        val obj =
            element as? JsonObject
                ?: throw SerializationException("Expected JSON object for externally tagged enum")
        // Both an empty object and one like {"A": 1, "B": 2} are rejected here, before any variant
        // lookup happens.
        if (obj.size != 1) {
            throw SerializationException(
                "Expected exactly one key for externally tagged enum, got ${obj.keys}",
            )
        }
        val entry = obj.entries.first()
        val variant = entry.key
        val payload = entry.value
        val serializer = childSerializer(variant)
        // Decodes with the decoder's own Json instance, so its settings also apply to the payload;
        // how an unknown variant fails depends on childSerializer.
        return jsonDecoder.json.decodeFromJsonElement(serializer, payload)
    }
}
