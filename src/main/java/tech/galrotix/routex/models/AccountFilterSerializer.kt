/*
 * Converts AccountFilter trees to and from JSON. variantName picks the tag for each subclass, and
 * encodePayload builds its content. Eq and NotEq become a two-element array of the encoded field
 * and the raw value, And and Or become a two-element array of both encoded subfilters, and
 * Supports becomes the encoded service. deserialize reads a one-key object whose key is that tag
 * and rebuilds the node, recursing through this same object for nested filters.
 */
package tech.galrotix.routex.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray

object AccountFilterSerializer : ExternallyTaggedSerializer<AccountFilter>("AccountFilter") {

    /**
     * These strings are the keys that deserialize matches on, so renaming one stops that variant
     * from decoding.
     */
    override fun variantName(value: AccountFilter): String = when (value) {
        is AccountFilter.Eq -> "Eq"
        is AccountFilter.NotEq -> "NotEq"
        is AccountFilter.And -> "And"
        is AccountFilter.Or -> "Or"
        is AccountFilter.Supports -> "Supports"
    }

    // Not used — we decode via the direct JSON override below, but base requires it.
    override fun childSerializer(variant: String): KSerializer<out AccountFilter> =
        throw SerializationException("AccountFilter decoded via direct JSON; childSerializer not used")

    override fun encodePayload(value: AccountFilter): JsonElement = when (value) {
        is AccountFilter.Eq -> buildJsonArray {
            // The field goes through AccountFieldSerializer, and the value is already a
            // JsonElement, so it is added as it is.
            add(routexJson.encodeToJsonElement(fieldSerializer, value.field))
            add(value.value)
        }
        is AccountFilter.NotEq -> buildJsonArray {
            add(routexJson.encodeToJsonElement(fieldSerializer, value.field))
            add(value.value)
        }
        is AccountFilter.And -> buildJsonArray {
            // Each side recurses through this serializer, so nested And and Or trees of any depth
            // encode the same way.
            add(routexJson.encodeToJsonElement(this@AccountFilterSerializer, value.left))
            add(routexJson.encodeToJsonElement(this@AccountFilterSerializer, value.right))
        }
        is AccountFilter.Or -> buildJsonArray {
            add(routexJson.encodeToJsonElement(this@AccountFilterSerializer, value.left))
            add(routexJson.encodeToJsonElement(this@AccountFilterSerializer, value.right))
        }
        is AccountFilter.Supports -> routexJson.encodeToJsonElement(
            supportedServiceSerializer,
            value.service
        )
    }

    // Direct JSON-level decoding.
    override fun deserialize(decoder: Decoder): AccountFilter {
        // Only JSON decoders are accepted, because payloads are read as JsonElement trees.
        val jsonDecoder = decoder as? JsonDecoder
            ?: throw SerializationException("AccountFilter only supports JSON")
        val element = jsonDecoder.decodeJsonElement()
        val obj = element as? JsonObject
            ?: throw SerializationException("Expected JSON object for AccountFilter")
        // Exactly one key is allowed, so both {} and an object with two tags are rejected.
        if (obj.size != 1) {
            throw SerializationException(
                "Expected one-key object for AccountFilter, got ${obj.keys}"
            )
        }
        val (variant, payload) = obj.entries.first()
        // Nested decoding uses the decoder's Json instance rather than routexJson, so a caller's
        // configuration carries through.
        val json = jsonDecoder.json
        return when (variant) {
            "Supports" -> {
                val service = json.decodeFromJsonElement(supportedServiceSerializer, payload)
                AccountFilter.Supports(service)
            }
            "Eq" -> {
                val arr = payload.expectArray(2)
                val field = json.decodeFromJsonElement(fieldSerializer, arr[0])
                // arr[1] is kept as raw JSON, so its type is not checked against the field here.
                AccountFilter.Eq(field, arr[1])
            }
            "Or" -> {
                val arr = payload.expectArray(2)
                val left = json.decodeFromJsonElement(this, arr[0])
                val right = json.decodeFromJsonElement(this, arr[1])
                AccountFilter.Or(left, right)
            }
            "And" -> {
                val arr = payload.expectArray(2)
                // For example, {"And": [{"Eq": [f, "x"]}, {"Supports": s}]} yields And(Eq(f, "x"),
                // Supports(s)), with each element decoded by another call to deserialize.
                val left = json.decodeFromJsonElement(this, arr[0])
                val right = json.decodeFromJsonElement(this, arr[1])
                AccountFilter.And(left, right)
            }
            "NotEq" -> {
                val arr = payload.expectArray(2)
                val field = json.decodeFromJsonElement(fieldSerializer, arr[0])
                AccountFilter.NotEq(field, arr[1])
            }
            else -> throw SerializationException("Unknown AccountFilter variant: $variant")
        }
    }

    private val fieldSerializer: KSerializer<AccountField<*>> = AccountFieldSerializer
    private val supportedServiceSerializer: KSerializer<SupportedService> = SupportedService.serializer()

    /**
     * Rejects non-arrays and wrong lengths: [f] with expectedSize 2 throws "Expected array of size
     * 2, got 1".
     */
    private fun JsonElement.expectArray(expectedSize: Int): JsonArray {
        val arr = this as? JsonArray
            ?: throw SerializationException("Expected JSON array, got $this")
        if (arr.size != expectedSize) {
            throw SerializationException("Expected array of size $expectedSize, got ${arr.size}")
        }
        return arr
    }
}
