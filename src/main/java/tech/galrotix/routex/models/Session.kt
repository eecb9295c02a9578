/*
 * Wraps a raw byte array as a session value whose equality, hash and string form follow the array
 * contents rather than its identity.
 */
package tech.galrotix.routex.models

import kotlinx.serialization.Serializable

/**
 * Opaque session blob, serialized as a Base64 string.
 */
@Serializable(with = SessionSerializer::class)
public class Session(
    public val bytes: ByteArray
) {
    override fun equals(other: Any?): Boolean =
        other is Session && bytes.contentEquals(other.bytes)

    override fun hashCode(): Int = bytes.contentHashCode()

    override fun toString(): String = "Session(<${bytes.size} bytes>)"
}
