/*
 * Maps AccountIdentifier to and from a JSON object keyed by its variant, and works only with JSON
 * formats. serialize and deserialize cast the codec to its JSON form and throw
 * SerializationException otherwise. They then hand off to encodeToJsonObject and
 * decodeFromJsonObject, which can also be called directly on JsonObject trees.
 */
package tech.galrotix.routex.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

internal object AccountIdentifierSerializer : KSerializer<AccountIdentifier> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor(
        "tech.galrotix.routex.models.AccountIdentifier",
    )

    override fun serialize(
        encoder: Encoder,
        value: AccountIdentifier,
    ) {
        val jsonEncoder = encoder as? JsonEncoder
            ?: throw SerializationException("AccountIdentifier only supports JSON")
        jsonEncoder.encodeJsonElement(encodeToJsonObject(value))
    }

    override fun deserialize(decoder: Decoder): AccountIdentifier {
        val jsonDecoder = decoder as? JsonDecoder
            ?: throw SerializationException("AccountIdentifier only supports JSON")
        // A bare string or an array is rejected here rather than read as an IBAN, so only an
        // object reaches decodeFromJsonObject.
        val tree = jsonDecoder.decodeJsonElement() as? JsonObject
            ?: throw SerializationException("Expected JSON object for AccountIdentifier")
        return decodeFromJsonObject(tree)
    }

    /**
     * Holds the one key, iban, that encodeToJsonObject writes and decodeFromJsonObject looks for.
     */
    internal val identifierKeys = setOf("iban")

    internal fun encodeToJsonObject(value: AccountIdentifier): JsonObject = when (value) {
        is AccountIdentifier.Iban -> buildJsonObject {
            put("iban", JsonPrimitive(value.value))
        }
    }

    internal fun decodeFromJsonObject(obj: JsonObject): AccountIdentifier {
            // Only the iban key is checked and any other keys are ignored; a missing key, a JSON
            // null or a non-string value such as {"iban": 5} all fall through to the exception
            // below.
            val prim = obj["iban"]
            if (prim is JsonPrimitive) {
                if (prim.isString) return AccountIdentifier.Iban(prim.content)
            }
            throw SerializationException(
                "Unknown or malformed AccountIdentifier variant in object: ${obj.keys}",
            )
        }
}
