package tech.galrotix.routex.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializes each [AccountField] global by name (`"Status"`, `"Iban"`, …). Strict on both
 * sides: an unknown wire variant fails to decode, and an [AccountField] missing from
 * [byWire] fails to encode — so the two maps can't silently drift apart.
 */
object AccountFieldSerializer : KSerializer<AccountField<*>> {
    /**
     * The field is a bare JSON string such as "Status", not an object.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("tech.galrotix.routex.models.AccountField", PrimitiveKind.STRING)

    /**
     * A new AccountField subclass needs an entry here, or serialize throws. With toMap, a repeated
     * key silently keeps its last pair.
     */
    private val byWire: Map<String, AccountField<*>> = listOf(
        "Iban" to AccountField.Iban,
        "Number" to AccountField.Number,
        "Bic" to AccountField.Bic,
        "BankCode" to AccountField.BankCode,
        "Currency" to AccountField.Currency,
        "Name" to AccountField.Name,
        "DisplayName" to AccountField.DisplayName,
        "OwnerName" to AccountField.OwnerName,
        "ProductName" to AccountField.ProductName,
        "Status" to AccountField.Status,
        "Type" to AccountField.Type,
    ).toMap()

    /**
     * This inverse assumes each field appears once. If one field were listed under two names,
     * associate would keep the later name.
     */
    private val byKotlin: Map<AccountField<*>, String> = byWire.entries.associate { (k, v) -> v to k }

    override fun serialize(encoder: Encoder, value: AccountField<*>) {
        encoder.encodeString(
            byKotlin[value] ?: throw SerializationException("No wire mapping for AccountField $value"),
        )
    }

    /**
     * Lookup is exact and case-sensitive, so "iban" fails to decode while "Iban" succeeds.
     */
    override fun deserialize(decoder: Decoder): AccountField<*> {
        val wire = decoder.decodeString()
        return byWire[wire] ?: throw SerializationException("Unknown AccountField wire variant: '$wire'")
    }
}
