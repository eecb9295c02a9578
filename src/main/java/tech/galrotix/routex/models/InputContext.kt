package tech.galrotix.routex.models

import kotlinx.serialization.Serializable

/**
 * Opaque input context. Serialized as a base64 string.
 */
@Serializable(with = InputContextSerializer::class)
public class InputContext(
    /** The raw bytes of the input context. */
    public val bytes: ByteArray,
) {
    /**
     * Content comparison, since ByteArray equality alone would be by reference.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is InputContext) return false
        return bytes.contentEquals(other.bytes)
    }

    override fun hashCode(): Int = bytes.contentHashCode()

    /**
     * Shows only the length, never the bytes.
     */
    override fun toString(): String = "InputContext(<${bytes.size} bytes>)"
}
