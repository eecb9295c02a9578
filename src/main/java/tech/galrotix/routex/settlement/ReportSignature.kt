/*
 * Holds an attestation signature's algorithm, its r and s scalars and the raw blob, with equality
 * and hashing over array contents so copies with identical bytes act as one value in sets and
 * maps.
 */
package tech.galrotix.routex.settlement

/**
 * In-memory view of an attestation report signature.
 *
 * The signature's scalars are stored as **little-endian** byte arrays.
 * Callers that need the big-endian form can reverse them with
 * [ByteArray.reversedArray].
 */
public data class ReportSignature(
    val algorithm: SignatureAlgorithm,
    /** `r` scalar, little endian. */
    val rLittleEndian: ByteArray,
    /** `s` scalar, little endian. */
    val sLittleEndian: ByteArray,
    /** The full on-wire signature blob. */
    val raw: ByteArray,
) {
    // Arrays are compared by content rather than by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ReportSignature) return false
        // Equal only when the algorithm and all three byte arrays match byte for byte.
        return algorithm == other.algorithm &&
            rLittleEndian.contentEquals(other.rLittleEndian) &&
            sLittleEndian.contentEquals(other.sLittleEndian) &&
            raw.contentEquals(other.raw)
    }

    /**
     * Uses the same four fields as equals, so equal signatures always hash alike.
     */
    override fun hashCode(): Int {
        var result = algorithm.hashCode()
        result = 31 * result + rLittleEndian.contentHashCode()
        result = 31 * result + sLittleEndian.contentHashCode()
        result = 31 * result + raw.contentHashCode()
        return result
    }
}
