package tech.galrotix.routex.settlement

/**
 * Platform-info bitfield from the attestation report.
 *
 * @property smtEnabled simultaneous multithreading is enabled.
 * @property tsmeEnabled transparent SME is enabled.
 * @property eccEnabled ECC is enabled on the host memory.
 * @property raplDisabled RAPL is disabled.
 * @property ciphertextHidingEnabled ciphertext hiding is enabled.
 * @property aliasCheckComplete the platform completed the alias check.
 * @property tioEnabled Trusted I/O is enabled.
 */
public data class PlatformInfo(
    val smtEnabled: Boolean,
    val tsmeEnabled: Boolean,
    val eccEnabled: Boolean,
    val raplDisabled: Boolean,
    val ciphertextHidingEnabled: Boolean,
    val aliasCheckComplete: Boolean,
    val tioEnabled: Boolean,
    /** Raw 64-bit platform-info value, for callers that need other bits. */
    val raw: Long,
)
