/*
 * Holds an X25519 keypair as raw byte arrays and checks on construction that both are 32 bytes
 * long. It exposes the public half as the ChaChaBoxPublicKey that seal accepts.
 */
package tech.galrotix.routex.settlement

/**
 * X25519 (Curve25519) keypair used by [ChaChaBox].
 */
public sealed class ChaChaBoxKeys {
    /** X25519 public key (32 bytes). */
    public abstract val publicKey: ChaChaBoxPublicKey

    /** Box v1 — X25519 DH + HKDF-BLAKE2b-512 + ChaCha20-Poly1305. */
    public class V1(
        public val x25519Secret: ByteArray,
        public val x25519Public: ByteArray,
    ) : ChaChaBoxKeys() {
        init {
            // A wrong length throws IllegalArgumentException here, so unseal can rely on both
            // arrays being 32 bytes.
            require(x25519Secret.size == X25519_KEY_LENGTH) { "X25519 secret key must be $X25519_KEY_LENGTH bytes" }
            require(x25519Public.size == X25519_KEY_LENGTH) { "X25519 public key must be $X25519_KEY_LENGTH bytes" }
        }

        /**
         * Each access builds a new wrapper around the same x25519Public array.
         */
        override val publicKey: ChaChaBoxPublicKey get() = ChaChaBoxPublicKey.V1(x25519Public)

        /**
         * ByteArray equality is by identity, so equality compares the contents of both arrays.
         */
        override fun equals(other: Any?): Boolean =
            this === other ||
                (other is V1 && x25519Secret.contentEquals(other.x25519Secret) && x25519Public.contentEquals(other.x25519Public))

        override fun hashCode(): Int = 31 * x25519Secret.contentHashCode() + x25519Public.contentHashCode()

        public companion object {
            public const val X25519_KEY_LENGTH: Int = 32
        }
    }
}
