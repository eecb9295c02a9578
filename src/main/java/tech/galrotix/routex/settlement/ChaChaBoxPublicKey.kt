/*
 * Wraps a 32-byte X25519 public key, checked on construction, and compares by byte content, so two
 * wrappers holding equal bytes are equal.
 */
package tech.galrotix.routex.settlement

/** Public-only view of [ChaChaBoxKeys]. */
public sealed class ChaChaBoxPublicKey {
    /** Box v1 — X25519 DH + HKDF-BLAKE2b-512 + ChaCha20-Poly1305. */
    public class V1(
        public val x25519: ByteArray,
    ) : ChaChaBoxPublicKey() {
        init {
            require(x25519.size == ChaChaBoxKeys.V1.X25519_KEY_LENGTH) { "X25519 public key must be 32 bytes" }
        }

        override fun equals(other: Any?): Boolean = other is V1 && x25519.contentEquals(other.x25519)

        override fun hashCode(): Int = x25519.contentHashCode()
    }
}
