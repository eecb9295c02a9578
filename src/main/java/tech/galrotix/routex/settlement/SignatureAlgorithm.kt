package tech.galrotix.routex.settlement

public enum class SignatureAlgorithm(public val code: Int) {

    /** ECDSA over P-384 with SHA-384. */
    ECDSA_P384_SHA384(1),

    /** Sentinel for codes that match no known algorithm. */
    UNKNOWN(-1);

    public companion object {
        public fun fromCode(code: Int): SignatureAlgorithm =
            entries.firstOrNull { it.code == code } ?: UNKNOWN
    }
}
