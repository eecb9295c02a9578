/*
 * Defines the extension OID constants and a certificate wrapper that checks ECDSA P-384 signatures
 * given as raw big-endian R and S. It re-encodes them as DER before passing them to a
 * SHA384withECDSA Signature keyed with the certificate's public key.
 */
package tech.galrotix.routex.settlement.internal

import java.io.ByteArrayInputStream
import java.security.cert.CertificateException
import java.security.Signature
import org.bouncycastle.asn1.ASN1EncodableVector
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERSequence

/**
 * AMD SEV-SNP VCEK extension OIDs.
 */
internal object SevSnpOid {
    const val PRODUCT_NAME = "1.3.6.1.4.1.3704.1.2"

    const val BOOTLOADER = "1.3.6.1.4.1.3704.1.3.1"
    const val TEE = "1.3.6.1.4.1.3704.1.3.2"
    const val SNP = "1.3.6.1.4.1.3704.1.3.3"
    const val MICROCODE = "1.3.6.1.4.1.3704.1.3.8"
    const val FMC = "1.3.6.1.4.1.3704.1.3.9"
}

/**
 * View over an X.509 certificate that knows about the AMD VCEK extensions.
 */
internal class VcekCertificate(
    delegate: java.security.cert.X509Certificate,
) : X509Certificate(delegate) {
    /**
     * Verifies an ECDSA-P384-SHA384 signature whose R and S components are
     * supplied as **big-endian** byte strings.
     *
     * JCA expects an ASN.1 DER `Ecdsa-Sig-Value` SEQUENCE — we re-encode R
     * and S with Bouncy Castle.
     */
    public fun verifyEcdsaP384Sha384Signature(
        message: ByteArray,
        rBigEndian: ByteArray,
        sBigEndian: ByteArray,
    ): Boolean {
        // Rebuild the Ecdsa-Sig-Value DER by hand: SEQUENCE { r Integer, s Integer }.
        val seq =
            ASN1EncodableVector().apply {
                // Signum 1 reads the bytes as an unsigned magnitude, so a first byte of 0x80 or
                // more still yields a positive R or S.
                add(ASN1Integer(java.math.BigInteger(1, rBigEndian)))
                add(ASN1Integer(java.math.BigInteger(1, sBigEndian)))
            }
        val der = DERSequence(seq).encoded

        // A fresh Signature is made on each call, and initVerify, update and verify must run in
        // this order.
        val sig = Signature.getInstance("SHA384withECDSA", BouncyCastleProviderHolder.provider)
        sig.initVerify(delegate.publicKey)
        sig.update(message)
        return sig.verify(der)
    }
}

/*
 * Finds each BEGIN/END CERTIFICATE block in PEM text, decodes it with the shared BouncyCastle
 * certificate factory and returns the certificates in input order. asVcek rewraps the same JCA
 * delegate as a VcekCertificate.
 */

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
