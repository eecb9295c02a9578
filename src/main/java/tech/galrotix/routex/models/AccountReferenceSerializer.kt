/*
 * Converts AccountReference to and from a flat JSON object with a required iban and an optional
 * currency, and works only with JSON formats. serialize and deserialize unwrap the JSON codec and
 * hand off to encodeToJsonObject and decodeFromJsonObject, which hold the mapping and can also be
 * used on JsonObject trees directly. Decoding is strict about which keys appear but lenient about
 * the type of currency.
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

internal object AccountReferenceSerializer : KSerializer<AccountReference> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor(
        "tech.galrotix.routex.models.AccountReference",
    )

    override fun serialize(
        encoder: Encoder,
        value: AccountReference,
    ) {
        val jsonEncoder = encoder as? JsonEncoder
            ?: throw SerializationException("AccountReference only supports JSON")
        jsonEncoder.encodeJsonElement(encodeToJsonObject(value))
    }

    override fun deserialize(decoder: Decoder): AccountReference {
        val jsonDecoder = decoder as? JsonDecoder
            ?: throw SerializationException("AccountReference only supports JSON")
        // A non-object value fails here before any field is read.
        val tree = jsonDecoder.decodeJsonElement() as? JsonObject
            ?: throw SerializationException("Expected JSON object for AccountReference")
        return decodeFromJsonObject(tree)
    }

    internal fun encodeToJsonObject(value: AccountReference): JsonObject = buildJsonObject {
        put("iban", JsonPrimitive(value.iban))
        // Currency is written only when non-null, so a null currency leaves the key out rather
        // than emitting JSON null.
        value.currency?.let { put("currency", JsonPrimitive(it)) }
    }

    internal fun decodeFromJsonObject(obj: JsonObject): AccountReference {
        val iban = (obj["iban"] as? JsonPrimitive)
            ?.takeIf { it.isString }
            ?.content
            ?: throw SerializationException("AccountReference requires a string `iban` field")
        // A missing, null or non-string currency becomes null without error; for example,
        // {"currency": 7} decodes with currency null.
        val currency = (obj["currency"] as? JsonPrimitive)
            ?.takeIf { it.isString }
            ?.content
        // Runs after both fields are read, so a missing iban is reported before any unknown key;
        // any key other than iban and currency fails, for example an extra bic.
        val unknown = obj.keys - setOf("iban", "currency")
        if (unknown.isNotEmpty()) {
            throw SerializationException("Unknown keys in AccountReference: $unknown")
        }
        return AccountReference(iban = iban, currency = currency)
    }
}
