/*
 * Finds each BEGIN/END CERTIFICATE block in PEM text, decodes it with the shared BouncyCastle
 * certificate factory and returns the certificates in input order. asVcek rewraps the same JCA
 * delegate as a VcekCertificate.
 */
package tech.galrotix.routex.settlement.internal

import java.io.ByteArrayInputStream
import java.security.cert.CertificateException

/**
 * Parses a PEM chain into X509Certificates, in the order they appear, via JCA
 * (BouncyCastle provider).
 */
internal fun parseX509CertificateChain(pem: String): List<X509Certificate> {
    // The lazy match ends each block at the nearest END marker, so concatenated certificates give
    // one block each, and text between blocks is ignored.
    val blocks = Regex("""-----BEGIN CERTIFICATE-----[\s\S]*?-----END CERTIFICATE-----""")
        .findAll(pem)
        .toList()
    if (blocks.isEmpty()) {
        throw VcekCertificateError.MalformedPem("no PEM certificate found")
    }
    return blocks.map { block ->
        try {
            val bytes = block.value.encodeToByteArray()
            val parsed = BouncyCastleProviderHolder.certificateFactory
                .generateCertificate(ByteArrayInputStream(bytes))
            X509Certificate(parsed as java.security.cert.X509Certificate)
        } catch (e: CertificateException) {
            // A single unparseable block aborts the whole chain; the JCA cause is kept.
            throw VcekCertificateError.MalformedPem(
                "failed to parse PEM certificate: ${e.message}", e,
            )
        }
    }
}

/**
 * Wraps this certificate as an AMD VCEK.
 */
internal fun X509Certificate.asVcek(): VcekCertificate = VcekCertificate(delegate)
