/*
 * Wraps raw confirmation bytes and serializes them through a custom serializer.
 */
package tech.galrotix.routex.models

import kotlinx.serialization.Serializable

@Serializable(with = ConfirmationContextSerializer::class)
class ConfirmationContext(val bytes: ByteArray){
    /**
     * Compares byte content rather than array identity, so contexts holding equal bytes are equal.
     * hashCode follows the same rule.
     */
    override fun equals(other: Any?) = other is ConfirmationContext && bytes.contentEquals(other.bytes)

    override fun hashCode() = bytes.contentHashCode()

     /**
      * Shows only the byte count, never the contents.
      */
     override fun toString() = "ConfirmationContext(<${bytes.size} bytes>)"
}
