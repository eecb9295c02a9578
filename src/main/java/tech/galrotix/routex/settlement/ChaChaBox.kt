/*
 * Encrypts a byte payload to a recipient's X25519 public key and decrypts it with the matching
 * keypair. seal dispatches on the key version to sealV1, which makes a one-use keypair, builds the
 * nonce and HKDF info from the two public keys, derives a 32-byte key from the shared secret, and
 * puts the one-use public key in front of the AEAD output. unsealV1 splits that buffer and
 * rebuilds the same nonce and key from the embedded public key and the recipient's own public key.
 * Both sides must join the public keys in the same order, ephemeral first.
 */
package tech.galrotix.routex.settlement

import tech.galrotix.routex.settlement.internal.X25519Keys
import tech.galrotix.routex.settlement.internal.blake2bDigest
import tech.galrotix.routex.settlement.internal.chacha20Poly1305Decrypt
import tech.galrotix.routex.settlement.internal.chacha20Poly1305Encrypt
import tech.galrotix.routex.settlement.internal.hkdfBlake2b512
import tech.galrotix.routex.settlement.internal.x25519GenerateKeyPair
import tech.galrotix.routex.settlement.internal.x25519SharedSecret

/**
 * Sealed box: X25519 DH + HKDF-BLAKE2b-512 + ChaCha20-Poly1305.
 *
 * ## Wire layout
 * ```
 *   [0..32]   ephemeral_pk  (32 bytes, X25519 public)
 *   [32..N]   chacha20poly1305_ciphertext(plaintext)
 *             ← Poly1305 tag is appended by the AEAD primitive itself;
 *               the LAST 16 bytes of the buffer are the tag.
 * ```
 *
 * The nonce is not transmitted; both sides derive it as a 12-byte
 * BLAKE2b digest of `ephemeral_pk ‖ recipient_pk`. The AEAD key is
 * derived with HKDF-BLAKE2b-512 from the X25519 shared secret, using
 * `ephemeral_pk ‖ recipient_pk` as info.
 */
public object ChaChaBox {
    private const val X25519_KEY_LENGTH: Int = 32
    private const val CHACHA_KEY_LENGTH: Int = 32
    private const val POLY1305_TAG_LENGTH: Int = 16
    private const val NONCE_LENGTH: Int = 12
    private const val HEAD_LENGTH: Int = 32
    /**
     * This is 48 bytes: an empty plaintext seals to exactly the 32-byte head plus the 16-byte tag,
     * so any shorter buffer cannot be valid.
     */
    private const val MIN_CIPHERTEXT_LENGTH: Int = HEAD_LENGTH + POLY1305_TAG_LENGTH

    /** Generate a fresh keypair from the platform CSPRNG. */
    public fun generateKeys(): ChaChaBoxKeys {
        val pair = x25519GenerateKeyPair()
        return ChaChaBoxKeys.V1(x25519Secret = pair.secret, x25519Public = pair.public)
    }

    /**
     * Encrypt `plaintext` to `recipientPublicKey`. Generates a fresh
     * ephemeral keypair internally and prepends the ephemeral pubkey
     * to the returned wire-format ciphertext.
     */
    public fun seal(
        recipientPublicKey: ChaChaBoxPublicKey,
        plaintext: ByteArray,
    ): ByteArray =
        when (recipientPublicKey) {
            is ChaChaBoxPublicKey.V1 -> sealV1(recipientPublicKey.x25519, plaintext)
        }

    /**
     * Decrypt `ciphertext` using the recipient's keypair. Throws
     * [ChaChaBoxDecryptError] on any failure (length, ephemeral-key
     * shape, AEAD verify).
     */
    public fun unseal(
        clientKeys: ChaChaBoxKeys,
        ciphertext: ByteArray,
    ): ByteArray =
        when (clientKeys) {
            is ChaChaBoxKeys.V1 -> unsealV1(clientKeys, ciphertext)
        }

    // ---- internals ------------------------------------------------------

    private fun unsealV1(
        clientKeys: ChaChaBoxKeys.V1,
        ciphertext: ByteArray,
    ): ByteArray {
        // Checking the length first keeps both copyOfRange calls inside the array bounds.
        if (ciphertext.size < MIN_CIPHERTEXT_LENGTH) {
            throw ChaChaBoxDecryptError(
                "ciphertext too short: ${ciphertext.size} < $MIN_CIPHERTEXT_LENGTH",
            )
        }
        val ephemeralPublicKey = ciphertext.copyOfRange(0, HEAD_LENGTH)
        // The body keeps the tag at its end, because the decrypt primitive takes the ciphertext
        // and tag together.
        val body = ciphertext.copyOfRange(HEAD_LENGTH, ciphertext.size)

        val nonce =
            blake2bNonce(
                part1 = ephemeralPublicKey,
                part2 = clientKeys.x25519Public,
            )
        // The info uses the same ephemeral-then-recipient order as the nonce; any other order
        // derives a different key and the tag check fails.
        val info = ephemeralPublicKey + clientKeys.x25519Public
        // Agreement errors become ChaChaBoxDecryptError, so callers of unseal only need to handle
        // one exception type.
        val shared =
            try {
                x25519SharedSecret(clientKeys.x25519Secret, ephemeralPublicKey)
            } catch (e: IllegalArgumentException) {
                throw ChaChaBoxDecryptError("invalid ephemeral public key", e)
            } catch (e: IllegalStateException) {
                throw ChaChaBoxDecryptError("x25519 agreement failed", e)
            }
        val derived = hkdfBlake2b512(shared, info, CHACHA_KEY_LENGTH)
        return try {
            chacha20Poly1305Decrypt(derived, nonce, body)
        } catch (e: Exception) {
            throw ChaChaBoxDecryptError("chacha20-poly1305 decryption failed", e)
        }
    }

    private fun sealV1(
        recipientX25519Public: ByteArray,
        plaintext: ByteArray,
    ): ByteArray {
        // The cast holds because generateKeys only builds V1.
        val ephemeral = generateKeys() as ChaChaBoxKeys.V1
        val nonce =
            blake2bNonce(
                part1 = ephemeral.x25519Public,
                part2 = recipientX25519Public,
            )
        val info = ephemeral.x25519Public + recipientX25519Public
        // Unlike unsealV1, seal does not wrap agreement failures here; they reach its caller
        // unchanged.
        val shared = x25519SharedSecret(ephemeral.x25519Secret, recipientX25519Public)
        val derived = hkdfBlake2b512(shared, info, CHACHA_KEY_LENGTH)
        val body = chacha20Poly1305Encrypt(derived, nonce, plaintext)
        // The output is 32 + plaintext + 16 bytes long; for example, a 10-byte plaintext seals to
        // 58 bytes.
        return ephemeral.x25519Public + body
    }

    /** `BLAKE2b(part1 ‖ part2)` truncated to the 12-byte ChaCha20-Poly1305 nonce. */
    private fun blake2bNonce(
        part1: ByteArray,
        part2: ByteArray,
    ): ByteArray = blake2bDigest(part1 + part2, NONCE_LENGTH)
}
