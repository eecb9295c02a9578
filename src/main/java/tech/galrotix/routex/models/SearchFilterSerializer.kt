/*
 * Converts each SearchFilter variant to and from a JSON object with one key naming the variant,
 * and refuses any non-JSON format. Serialization picks the key from the value's subtype and writes
 * the built element straight to the encoder. Deserialization reads a whole object and picks the
 * variant from the first known key it finds. Encrypted IBAN bytes pass through
 * Base64ByteArraySerializer via routexJson in both directions.
 */
package tech.galrotix.routex.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Manual serializer for [SearchFilter].
 *
 * Uses the "wrapped" format: `{"countries": ["DE", "NL"]}`.
 */
object SearchFilterSerializer : KSerializer<SearchFilter> {
    /**
     * Declares no elements, because the shape is written and read as raw JSON elements.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("SearchFilter")

    override fun serialize(encoder: Encoder, value: SearchFilter) {
        // Only a JSON encoder can take a prebuilt element, so any other format fails here.
        val jsonEncoder = encoder as? JsonEncoder
            ?: throw SerializationException("SearchFilter only supports JSON")
        val json = when (value) {
            is SearchFilter.Countries -> buildJsonObject {
                put("countries", buildJsonArray {
                    // Codes keep their list order in the array.
                    value.codes.forEach { add(JsonPrimitive(it)) }
                })
            }
            is SearchFilter.Name -> buildJsonObject { put("name", value.value) }
            is SearchFilter.Bic -> buildJsonObject { put("bic", value.value) }
            is SearchFilter.BankCode -> buildJsonObject { put("bankCode", value.value) }
            is SearchFilter.Term -> buildJsonObject { put("term", value.value) }
            is SearchFilter.EncryptedIban -> buildJsonObject {
                // Encoded with routexJson, not the caller's encoder, so routexJson's settings
                // apply.
                put("encryptedIban", routexJson.encodeToJsonElement(Base64ByteArraySerializer, value.bytes))
            }
        }
        jsonEncoder.encodeJsonElement(json)
    }

    override fun deserialize(decoder: Decoder): SearchFilter {
        val jsonDecoder = decoder as? JsonDecoder
            ?: throw SerializationException("SearchFilter only supports JSON")
        val json = jsonDecoder.decodeJsonElement() as? JsonObject
            ?: throw SerializationException("Expected JSON object for SearchFilter")
        // Keys are tested in this fixed order. An object holding both name and bic becomes Name,
        // and any other keys are ignored.
        return when {
            json.containsKey("countries") -> SearchFilter.Countries(
                (json["countries"] as JsonArray).map { it.jsonPrimitive.content },
            )
            json.containsKey("name") -> SearchFilter.Name(json["name"]!!.jsonPrimitive.content)
            json.containsKey("bic") -> SearchFilter.Bic(json["bic"]!!.jsonPrimitive.content)
            json.containsKey("bankCode") -> SearchFilter.BankCode(json["bankCode"]!!.jsonPrimitive.content)
            json.containsKey("term") -> SearchFilter.Term(json["term"]!!.jsonPrimitive.content)
            json.containsKey("encryptedIban") -> SearchFilter.EncryptedIban(
                routexJson.decodeFromJsonElement(Base64ByteArraySerializer, json["encryptedIban"]!!),
            )
            else -> throw SerializationException("Unknown SearchFilter variant: ${json.keys}")
        }
    }
}
