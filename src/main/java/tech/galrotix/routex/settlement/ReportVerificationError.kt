package tech.galrotix.routex.settlement

/**
 * Errors raised while verifying an attestation report.
 */
public sealed class ReportVerificationError(
    message: String,
    cause: Throwable? = null,
) : RuntimeException(message, cause) {

    /**
     * Debug mode enabled in guest policy.
     */
    public class DebugEnabled : ReportVerificationError("debug mode is enabled in guest policy")

    /**
     * VMPL above 3.
     */
    public class VmplTooHigh(
        public val vmpl: Long,
    ) : ReportVerificationError("unexpected VMPL $vmpl (must be <= 3)")

    /**
     * Committed firmware version below the required version.
     */
    public class CommittedVersionBelow(
        public val required: FirmwareVersion,
        public val actual: FirmwareVersion,
    ) : ReportVerificationError("committed firmware version too low: required=$required actual=$actual")

    /**
     * Committed SNP TCB below the required value.
     */
    public class CommittedSnpBelow(
        public val required: Int,
        public val actual: Int,
    ) : ReportVerificationError("committed SNP TCB too low: required=$required actual=$actual")

    /**
     * Reported TCB does not match the VCEK.
     */
    public class TcbMismatch(
        public val field: String,
        public val expected: Int,
        public val actual: Int,
    ) : ReportVerificationError("reported TCB does not match VCEK: $field expected=$expected actual=$actual")

    /**
     * Committed microcode version below the required minimum.
     */
    public class MicrocodeBelow(
        public val required: Int,
        public val actual: Int,
    ) : ReportVerificationError("committed microcode version too low: required=$required actual=$actual")

    /**
     * Mitigation vector lacks required bits.
     */
    public class MitVectorBelow(
        public val field: String,
        public val required: Long,
        public val actual: Long?,
    ) : ReportVerificationError(
        "$field mitigation vector below required bits: " +
            (actual?.let { "actual=0x${it.toULong().toString(16)} " } ?: "actual=<absent> ") +
            "required=0x${required.toULong().toString(16)}",
    )

    /**
     * Alias check did not run.
     */
    public class AliasCheckMissing : ReportVerificationError(
        "alias check was not completed by the platform",
    )

    /**
     * Report was not signed by a VCEK.
     */
    public class SigningKeyNotVcek(
        public val kind: SigningKeyKind,
    ) : ReportVerificationError("report is not signed by a VCEK (signingKey=$kind)")

    /**
     * The report signature is invalid.
     */
    public class BadSignature(
        message: String = "attestation report signature is invalid",
        cause: Throwable? = null,
    ) : ReportVerificationError(message, cause)

    /**
     * Non-zero bits were found in an ECDSA scalar slot where none were expected.
     */
    public class UnexpectedSignatureBits(message: String = "unexpected non-zero bits in ECDSA scalar slot") :
        ReportVerificationError(message)

    /**
     * Signature algorithm is not supported.
     */
    public class UnsupportedSignatureAlgorithm(
        public val code: Int,
    ) : ReportVerificationError("unsupported attestation signature algorithm: $code")

    /**
     * The CPU family could not be identified.
     */
    public class UnknownCpuFamily(
        message: String,
    ) : ReportVerificationError(message)
}
