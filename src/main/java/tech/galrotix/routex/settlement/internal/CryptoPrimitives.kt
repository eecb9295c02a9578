/*
 * Wraps JDK and BouncyCastle primitives as stateless byte-array functions: SHA-256,
 * variable-length Blake2b, HKDF over Blake2b-512, ChaCha20-Poly1305 seal and open, X25519 key
 * generation and agreement, and Ed25519 verification. Each call builds fresh engine objects, so no
 * state is shared between calls. Keys, nonces and outputs are raw bytes, and only the X25519
 * agreement checks key lengths itself.
 */
package tech.galrotix.routex.settlement.internal

import java.security.MessageDigest
import java.security.SecureRandom
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.Blake2bDigest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

private const val X25519_KEY_LENGTH = 32
/**
 * Tag length in bytes; AEADParameters takes bits, hence the multiplication by 8 at each use (16 ×
 * 8 = 128).
 */
private const val POLY1305_TAG_LENGTH = 16
private const val BLAKE2B_512_BITS = 512

/** Raw SHA-256 digest bytes. */
internal fun sha256(bytes: ByteArray): ByteArray =
    MessageDigest.getInstance("SHA-256").digest(bytes)

/** Blake2b with arbitrary digest size (in bytes). */
internal fun blake2bDigest(message: ByteArray, outLen: Int): ByteArray {
    // Blake2bDigest takes its size in bits, so an outLen of 32 bytes becomes 256.
    val digest = Blake2bDigest(outLen * 8)
    digest.update(message, 0, message.size)
    val out = ByteArray(outLen)
    digest.doFinal(out, 0)
    return out
}

/**
 * HKDF(Blake2b-512, ikm, info, length) using BouncyCastle's `HKDFBytesGenerator`
 * with an empty salt.
 */
internal fun hkdfBlake2b512(ikm: ByteArray, info: ByteArray, length: Int): ByteArray {
    val hkdf = HKDFBytesGenerator(Blake2bDigest(BLAKE2B_512_BITS))
    // The caller picks the output length; BouncyCastle's HKDF caps it at 255 digest lengths, 255 ×
    // 64 = 16320 bytes here.
    hkdf.init(HKDFParameters(ikm, ByteArray(0), info))
    val out = ByteArray(length)
    hkdf.generateBytes(out, 0, length)
    return out
}

/** ChaCha20-Poly1305 AEAD: returns `ciphertext || 16-byte tag`. */
internal fun chacha20Poly1305Encrypt(
    key: ByteArray,
    nonce: ByteArray,
    plaintext: ByteArray,
): ByteArray {
    val cipher = ChaCha20Poly1305()
    cipher.init(true, AEADParameters(KeyParameter(key), POLY1305_TAG_LENGTH * 8, nonce))
    // The output size is the plaintext length plus the 16-byte tag, e.g. 10 bytes in, 26 bytes
    // out.
    val out = ByteArray(cipher.getOutputSize(plaintext.size))
    val len = cipher.processBytes(plaintext, 0, plaintext.size, out, 0)
    val totalLen = len + cipher.doFinal(out, len)
    // Copies only when the cipher wrote fewer bytes than its size estimate; otherwise the buffer
    // is returned as is.
    return if (totalLen == out.size) out else out.copyOf(totalLen)
}

/** ChaChaPoly open: decrypt ciphertext-with-tag. */
internal fun chacha20Poly1305Decrypt(
    key: ByteArray,
    nonce: ByteArray,
    ciphertextWithTag: ByteArray,
): ByteArray {
    val cipher = ChaCha20Poly1305()
    cipher.init(false, AEADParameters(KeyParameter(key), POLY1305_TAG_LENGTH * 8, nonce))
    // For decryption the estimate is the input length minus the tag, e.g. 26 bytes in, 10 bytes
    // out.
    val out = ByteArray(cipher.getOutputSize(ciphertextWithTag.size))
    val len = cipher.processBytes(ciphertextWithTag, 0, ciphertextWithTag.size, out, 0)
    // doFinal checks the Poly1305 tag and throws on mismatch, so this function never returns
    // plaintext for input whose tag fails.
    val totalLen = len + cipher.doFinal(out, len)
    return if (totalLen == out.size) out else out.copyOf(totalLen)
}

/** X25519 key agreement over raw 32-byte private / public keys. */
internal fun x25519SharedSecret(mySecret: ByteArray, theirPublic: ByteArray): ByteArray {
    // Lengths are checked first because the key parameter constructors read 32 bytes from offset
    // 0, silently ignoring extra bytes in longer arrays.
    require(mySecret.size == X25519_KEY_LENGTH) { "X25519 secret key must be $X25519_KEY_LENGTH bytes" }
    require(theirPublic.size == X25519_KEY_LENGTH) { "X25519 public key must be $X25519_KEY_LENGTH bytes" }
    val priv = X25519PrivateKeyParameters(mySecret, 0)
    val pub = X25519PublicKeyParameters(theirPublic, 0)
    val agreement = X25519Agreement()
    agreement.init(priv)
    // agreementSize is 32 for X25519, so the shared secret is always 32 bytes.
    val shared = ByteArray(agreement.agreementSize)
    agreement.calculateAgreement(pub, shared, 0)
    return shared
}

// ------- X25519 + Ed25519 helpers -------

internal fun x25519GenerateKeyPair(): X25519Keys {
    // A new SecureRandom seeds each key; the pair holds the 32-byte private encoding and the
    // public key derived from it.
    val priv = X25519PrivateKeyParameters(SecureRandom())
    return X25519Keys(priv.encoded, priv.generatePublicKey().encoded)
}

/**
 * Returns false on a bad signature instead of throwing; publicKey is read from offset 0 as an
 * Ed25519 key.
 */
internal fun ed25519Verify(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean {
    val signer = Ed25519Signer()
    signer.init(false, Ed25519PublicKeyParameters(publicKey, 0))
    signer.update(message, 0, message.size)
    return signer.verifySignature(signature)
}
