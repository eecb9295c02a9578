/*
 * Wraps raw bytes so that two instances with equal contents are equal and hash alike, since a
 * ByteArray itself compares by identity.
 */
package tech.galrotix.routex.models

import kotlinx.serialization.Serializable

@Serializable(with = ConnectionDataSerializer::class)
class ConnectionData(val bytes: ByteArray) {

    override fun equals(other: Any?): Boolean {
        if (other !is ConnectionData) return false
        return bytes.contentEquals(other.bytes)
    }

    override fun hashCode(): Int = bytes.contentHashCode()

    /**
     * Prints only the length, so three bytes show as ConnectionData(<3 bytes>).
     */
    override fun toString(): String = "ConnectionData(<${bytes.size} bytes>)"
}
