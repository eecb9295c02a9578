/*
 * Holds a raw X25519 keypair and compares and hashes it by byte content, not by array identity.
 */
package tech.galrotix.routex.settlement.internal

/**
 * An X25519 keypair held in raw byte form.
 */
internal data class X25519Keys(
    /** RFC 7748 private scalar, 32 bytes. */
    val secret: ByteArray,
    /** Public key u-coordinate, 32 bytes. */
    val public: ByteArray,
) {
    // Arrays are compared by content rather than by reference.
    override fun equals(other: Any?): Boolean =
        other is X25519Keys && secret.contentEquals(other.secret) && public.contentEquals(other.public)

    /**
     * Combining both content hashes keeps the hash consistent with the content-based equals.
     */
    override fun hashCode(): Int = secret.contentHashCode() * 31 + public.contentHashCode()
}
