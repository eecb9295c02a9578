/*
 * Wraps a byte array and an optional currency as a DebtorAccountReference, with equality and
 * hashing based on the array's contents.
 */
package tech.galrotix.routex.models

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

class EncryptedIbanReference(val bytes: ByteArray, override val currency: String? = null) :
    DebtorAccountReference {
    /**
     * Decodes standard Base64 text into the bytes; malformed input makes Base64.decode throw.
     */
    @OptIn(ExperimentalEncodingApi::class)
    constructor(base64: String, currency: String? = null) : this(
        Base64.decode(base64),
        currency
    )

    /**
     * ByteArray equals compares identity, so contentEquals is needed for two equal arrays to
     * match.
     */
    override fun equals(other: Any?): Boolean {
        return other is EncryptedIbanReference && bytes.contentEquals(other.bytes) && currency == other.currency
    }

    override fun hashCode(): Int {
        var result = bytes.contentHashCode()
        result = 31 * result + (currency?.hashCode() ?: 0)
        return result
    }

    /**
     * Prints only the byte count, never the bytes themselves.
     */
    override fun toString(): String {
        return "EncryptedIbanReference(bytes=<${bytes.size} bytes>, currency=$currency)"
    }
}
