/*
 * Converts a DebtorAccountReference to and from a JSON object, and rejects any non-JSON format.
 * Encrypted references are written as a Base64 "encryptedIban" string plus an optional "currency".
 * Plain account references are passed to AccountReferenceSerializer. On reading, a string
 * "encryptedIban" picks the encrypted branch, so a plain reference must not carry that key.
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
import kotlinx.serialization.json.JsonPrimitive
import kotlin.io.encoding.Base64

object DebtorAccountReferenceSerializer : KSerializer<DebtorAccountReference> {
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("tech.galrotix.routex.models.DebtorAccountReference")

    override fun serialize(encoder: Encoder, value: DebtorAccountReference) {
        val jsonEncoder = encoder as? JsonEncoder
            ?: throw SerializationException("DebtorAccountReference only supports JSON")
        // This when covers every subtype of the sealed interface, so a new variant needs a branch
        // here and a matching case in deserialize.
        val obj = when (value) {
            is AccountReference -> AccountReferenceSerializer.encodeToJsonObject(value)
            is EncryptedIbanReference -> buildMap<String, JsonElement> {
                put("encryptedIban", JsonPrimitive(Base64.Default.encode(value.bytes)))
                // A null currency leaves the key out rather than writing JSON null.
                value.currency?.let { put("currency", JsonPrimitive(it)) }
            }.let { JsonObject(it) }
        }
        jsonEncoder.encodeJsonElement(obj)
    }

    override fun deserialize(decoder: Decoder): DebtorAccountReference {
        val jsonDecoder = decoder as? JsonDecoder
            ?: throw SerializationException("DebtorAccountReference only supports JSON")
        val obj = jsonDecoder.decodeJsonElement() as? JsonObject
            ?: throw SerializationException("Expected JSON object for DebtorAccountReference")

        // A string "encryptedIban" marks an encrypted reference; anything else is a plain account reference.
        val encryptedIban = (obj["encryptedIban"] as? JsonPrimitive)?.takeIf { it.isString }
        if (encryptedIban != null) {
            // A missing or non-string currency becomes null without an error.
            val currency = (obj["currency"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            val allowed = setOf("encryptedIban", "currency")
            // Only the encrypted shape is checked for extra keys. For example, an extra "iban"
            // next to "encryptedIban" throws rather than falling back.
            val unknown = obj.keys - allowed
            if (unknown.isNotEmpty()) {
                throw SerializationException("Unknown keys in DebtorAccountReference: $unknown")
            }
            // For example, {"encryptedIban":"AQI=","currency":"EUR"} yields bytes [1, 2] with
            // currency EUR. Malformed Base64 makes decode throw.
            return EncryptedIbanReference(Base64.Default.decode(encryptedIban.content), currency)
        }
        // Reached when encryptedIban is absent or is not a string, such as a number.
        return AccountReferenceSerializer.decodeFromJsonObject(obj)
    }
}
