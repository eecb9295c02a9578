package tech.galrotix.routex.models

/**
 * Identifier for correlating logs across error paths.
 *
 * Equality is structural based on [bytes]: two [TraceId]s wrapping byte arrays with the
 * same content compare equal (the usual ByteArray pitfall — reference equality by default —
 * is overridden in this class).
 */
class TraceId @InternalRoutexApi constructor(
    val bytes: ByteArray,
) {
    override fun equals(other: Any?): Boolean =
        other is TraceId && bytes.contentEquals(other.bytes)

    /**
     * The hash follows contentEquals, keeping equal TraceIds consistent as map or set keys.
     */
    override fun hashCode(): Int = bytes.contentHashCode()

    /**
     * Only the length is printed, so toString never shows the bytes.
     */
    override fun toString(): String = "TraceId(<${bytes.size} bytes>)"
}
