package tech.galrotix.routex.settlement.internal

/**
 * Failure modes when constructing or interrogating a [VcekCertificate].
 */
public sealed class VcekCertificateError(
    message: String,
    cause: Throwable? = null,
) : RuntimeException(message, cause) {
    /** PEM decoding failed. */
    public class MalformedPem(
        message: String,
        cause: Throwable? = null,
    ) : VcekCertificateError(message, cause)

    /** A required AMD-SEV-SNP extension was missing or malformed. */
    public class MalformedExtension(
        message: String,
        cause: Throwable? = null,
    ) : VcekCertificateError(message, cause)

    /** Signature verification failed. */
    public class SignatureInvalid(
        message: String,
        cause: Throwable? = null,
    ) : VcekCertificateError(message, cause)
}
