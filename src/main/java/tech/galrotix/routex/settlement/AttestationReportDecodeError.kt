package tech.galrotix.routex.settlement

/** Why an [AttestationReportParser.parse] call rejected its input. */
sealed class AttestationReportDecodeError(message: String, cause: Throwable? = null) :
    RuntimeException(message, cause) {

    /** Input wasn't exactly [AttestationReport.REPORT_LENGTH] bytes. */
    class InvalidSize(val actual: Int) :
        AttestationReportDecodeError("attestation report has unexpected length: $actual (expected ${AttestationReport.REPORT_LENGTH})")

    /**
     * CHIP_ID is entirely zeroed in a report with Version < 3, which carries no CPUID family
     * field, so there is no way to tell which TCB_VERSION layout applies.
     */
    object MaskedChipIdInLegacyReport :
        AttestationReportDecodeError("CHIP_ID is masked in a v<3 report so the TCB_VERSION layout cannot be determined")

    /** Algorithm code signaled a scheme other than ECDSA P-384 with SHA-384. */
    class UnsupportedSignatureAlgorithm(val code: Int) :
        AttestationReportDecodeError("unsupported signature algorithm $code (only ECDSA P-384 + SHA-384 supported)")

    /** A low-level parse failure. */
    class MalformedInput(message: String, cause: Throwable? = null) :
        AttestationReportDecodeError(message, cause)
}
