/*
 * Converts BankTransactionCode to and from JSON as a one-key object whose key is the lowercase
 * variant tag and whose value is that variant's payload. For encoding, variantName supplies the
 * tag and encodePayload supplies the payload. Decoding overrides deserialize to read the JSON tree
 * directly, so it never calls childSerializer, which only throws.
 */
package tech.galrotix.routex.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

// ══════════════════════════════════════════════════════════════════════
//  BankTransactionCode — externally tagged
// ══════════════════════════════════════════════════════════════════════

object BankTransactionCodeSerializer :
    ExternallyTaggedSerializer<BankTransactionCode>("BankTransactionCode") {

    override fun variantName(value: BankTransactionCode): String = when (value) {
        is BankTransactionCode.Iso -> "iso"
        is BankTransactionCode.Swift -> "swift"
        is BankTransactionCode.Bai -> "bai"
        is BankTransactionCode.National -> "national"
        is BankTransactionCode.Other -> "other"
    }

    /**
     * This throws for every variant, so any caller that tries to decode through it fails; decoding
     * must go through deserialize below.
     */
    override fun childSerializer(variant: String): KSerializer<out BankTransactionCode> =
        throw SerializationException("BankTransactionCode decoded via direct JSON; childSerializer not used")

    /**
     * Swift and Bai become a bare JSON string of their value, while Iso, National and Other go
     * through their generated serializers with routexJson.
     */
    override fun encodePayload(value: BankTransactionCode): JsonElement = when (value) {
        is BankTransactionCode.Iso -> routexJson.encodeToJsonElement(BankTransactionCode.Iso.serializer(), value)
        is BankTransactionCode.Swift -> JsonPrimitive(value.value)
        is BankTransactionCode.Bai -> JsonPrimitive(value.value)
        is BankTransactionCode.National -> routexJson.encodeToJsonElement(BankTransactionCode.National.serializer(), value)
        is BankTransactionCode.Other -> routexJson.encodeToJsonElement(BankTransactionCode.Other.serializer(), value)
    }

    override fun deserialize(decoder: Decoder): BankTransactionCode {
        val jsonDecoder = decoder as? JsonDecoder
            ?: throw SerializationException("BankTransactionCode only supports JSON")
        val obj = jsonDecoder.decodeJsonElement() as? JsonObject
            ?: throw SerializationException("Expected JSON object for BankTransactionCode")
        // Rejects {} and objects with two or more keys, so exactly one tag is read below.
        if (obj.size != 1) {
            throw SerializationException("Expected one-key object for BankTransactionCode, got ${obj.keys}")
        }
        val (variant, payload) = obj.entries.first()
        // Nested payloads are decoded with the caller's Json configuration, not with routexJson as
        // in encodePayload.
        val json: Json = jsonDecoder.json
        // For example, {"swift":"X"} gives Swift("X"); a Swift or Bai payload that is an object or
        // array makes jsonPrimitive throw IllegalArgumentException.
        return when (variant) {
            "iso" -> json.decodeFromJsonElement(BankTransactionCode.Iso.serializer(), payload)
            "swift" -> BankTransactionCode.Swift(payload.jsonPrimitive.content)
            "bai" -> BankTransactionCode.Bai(payload.jsonPrimitive.content)
            "national" -> json.decodeFromJsonElement(BankTransactionCode.National.serializer(), payload)
            "other" -> json.decodeFromJsonElement(BankTransactionCode.Other.serializer(), payload)
            else -> throw SerializationException("Unknown BankTransactionCode variant: $variant")
        }
    }
}
