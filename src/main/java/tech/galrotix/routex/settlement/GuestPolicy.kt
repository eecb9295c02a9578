package tech.galrotix.routex.settlement

/** Decoded guest policy flags; [raw] holds the original 64-bit value. */
public data class GuestPolicy(
    public val abiMinor: Int,
    public val abiMajor: Int,
    public val smtAllowed: Boolean,
    public val migrateMaAllowed: Boolean,
    public val debugAllowed: Boolean,
    public val singleSocketRequired: Boolean,
    public val cxlAllowed: Boolean,
    public val memAes256Xts: Boolean,
    public val raplDis: Boolean,
    public val ciphertextHiding: Boolean,
    public val pageSwapDisabled: Boolean,
    public val raw: Long,
)
