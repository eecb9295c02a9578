package tech.galrotix.routex.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive

/**
 * Typed references to the fields on an [Account] that can appear in an [AccountFilter],
 * each pinned to the Kotlin type of the value it is compared against.
 *
 * Leaf equality dimensions are `data object`s (no meaningful fields). Every field builds
 * an [AccountFilter.Eq] / [AccountFilter.NotEq] with its value encoded as JSON.
 */
@Serializable(with = AccountFieldSerializer::class)
sealed class AccountField<ValueType> {

    /** Builds the filter matching when this field equals [value]. */
    abstract fun eq(value: ValueType): AccountFilter

    /** Builds the filter matching when this field does **not** equal [value]. */
    abstract fun notEq(value: ValueType): AccountFilter

    // -- Leaf dimensions. `data object` carries no fields; value equality matches the
    //    singleton semantics. Serialization goes through [AccountFieldSerializer], which maps
    //    each global to its wire variant name. --

    // Identity / validation.
    data object Iban : AccountField<String?>() {
        /**
         * A null value goes out as JSON null, not a string, through the shared helper; eq and
         * notEq differ only in the filter variant they build.
         */
        override fun eq(value: String?): AccountFilter = nullableEq(value)
        override fun notEq(value: String?): AccountFilter = nullableNotEq(value)
    }
    data object Number : AccountField<String?>() {
        override fun eq(value: String?): AccountFilter = nullableEq(value)
        override fun notEq(value: String?): AccountFilter = nullableNotEq(value)
    }
    data object Bic : AccountField<String?>() {
        override fun eq(value: String?): AccountFilter = nullableEq(value)
        override fun notEq(value: String?): AccountFilter = nullableNotEq(value)
    }
    data object BankCode : AccountField<String?>() {
        override fun eq(value: String?): AccountFilter = nullableEq(value)
        override fun notEq(value: String?): AccountFilter = nullableNotEq(value)
    }
    /**
     * Currency is non-nullable, so its value is always a JSON string and never JSON null. The
     * nullable helpers don't apply here because they are declared on AccountField<String?>.
     */
    data object Currency : AccountField<String>() {
        override fun eq(value: String): AccountFilter = AccountFilter.Eq(this, JsonPrimitive(value))
        override fun notEq(value: String): AccountFilter = AccountFilter.NotEq(this, JsonPrimitive(value))
    }

    // Human-readable.
    data object Name : AccountField<String?>() {
        override fun eq(value: String?): AccountFilter = nullableEq(value)
        override fun notEq(value: String?): AccountFilter = nullableNotEq(value)
    }
    data object DisplayName : AccountField<String?>() {
        override fun eq(value: String?): AccountFilter = nullableEq(value)
        override fun notEq(value: String?): AccountFilter = nullableNotEq(value)
    }
    data object OwnerName : AccountField<String?>() {
        override fun eq(value: String?): AccountFilter = nullableEq(value)
        override fun notEq(value: String?): AccountFilter = nullableNotEq(value)
    }
    data object ProductName : AccountField<String?>() {
        override fun eq(value: String?): AccountFilter = nullableEq(value)
        override fun notEq(value: String?): AccountFilter = nullableNotEq(value)
    }

    // -- Enum dimensions. Typed-payload fields so callers can't compare a status to an iban. --

    data object Status : AccountField<AccountStatus?>() {
        /**
         * The serializer is looked up once and shared by eq and notEq, so both encode a status
         * with the same wire spelling.
         */
        private val serializer = AccountStatus.serializer()

        /**
         * A null status is encoded as JSON null rather than as an enum spelling.
         */
        override fun eq(value: AccountStatus?): AccountFilter =
            AccountFilter.Eq(this, value.encodeEnum(serializer))

        override fun notEq(value: AccountStatus?): AccountFilter =
            AccountFilter.NotEq(this, value.encodeEnum(serializer))
    }

    data object Type : AccountField<AccountType?>() {
        /**
         * Same pattern as Status: the typed payload means only an AccountType can be compared
         * against this field.
         */
        private val serializer = AccountType.serializer()

        override fun eq(value: AccountType?): AccountFilter =
            AccountFilter.Eq(this, value.encodeEnum(serializer))

        override fun notEq(value: AccountType?): AccountFilter =
            AccountFilter.NotEq(this, value.encodeEnum(serializer))
    }

    /**
     * This empty companion lets extension members be attached and called as
     * AccountField.something.
     */
    companion object
}
