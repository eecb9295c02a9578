package tech.galrotix.routex.models

import kotlin.io.encoding.Base64
import kotlinx.serialization.Serializable

/**
 * A single filter for a bank search.
 *
 * Serialized through [SearchFilterSerializer].
 */
@Serializable(with = SearchFilterSerializer::class)
public sealed class SearchFilter {
    /** Filter by country codes. */
    public data class Countries(val codes: List<String>) : SearchFilter()

    /** Filter by name. */
    public data class Name(val value: String) : SearchFilter()

    /** Filter by BIC. */
    public data class Bic(val value: String) : SearchFilter()

    /** Filter by bank code. */
    public data class BankCode(val value: String) : SearchFilter()

    /** Free search term. */
    public data class Term(val value: String) : SearchFilter()

    /**
     * Filter by an IBAN in encrypted form. The bytes are stored raw; the
     * secondary constructor accepts them as a Base64 string.
     */
    public data class EncryptedIban(public val bytes: ByteArray) : SearchFilter() {
        /**
         * Uses the standard Base64 alphabet. Malformed input throws IllegalArgumentException.
         */
        public constructor(base64: String) : this(Base64.decode(base64))

        /**
         * A data class compares a ByteArray by reference, so equality is overridden to compare
         * contents.
         */
        override fun equals(other: Any?): Boolean =
            other is EncryptedIban && bytes.contentEquals(other.bytes)

        /**
         * Must stay consistent with equals, hence content-based.
         */
        override fun hashCode(): Int = bytes.contentHashCode()

        /**
         * Prints the byte values rather than the array's identity.
         */
        override fun toString(): String = "EncryptedIban(bytes=${bytes.contentToString()})"
    }
}
