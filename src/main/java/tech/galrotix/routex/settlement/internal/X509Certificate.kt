/*
 * Wraps a JCA certificate and exposes its names, validity window, basic-constraints and keyUsage
 * facts, a signature check and typed extension values. Each property reads the delegate again on
 * every access, and nothing is cached. Extension reads share one path: readExtensionInner strips
 * the octet string that JCA wraps around the value, then a typed decoder turns the inner DER into
 * a String or an Int. Decoding failures surface as VcekCertificateError.MalformedExtension, and
 * signature failures surface as SignatureInvalid.
 */
package tech.galrotix.routex.settlement.internal

import java.io.ByteArrayInputStream
import java.math.BigInteger
import javax.security.auth.x500.X500Principal
import kotlin.time.Instant
import org.bouncycastle.asn1.ASN1InputStream
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1OctetString
import org.bouncycastle.asn1.DERIA5String
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.asn1.x500.style.IETFUtils

/**
 * An X.509 certificate, parsed via JCA.
 *
 * This is a generic X.509 model — not AMD-specific. AMD-VCEK-specific fields and
 * rules are layered on top by [VcekCertificate] (via [asVcek]).
 *
 * The subject/issuer DN fields are produced by the JVM's JCA string rendering
 * (RFC 2253 form). Extension *values*, which the JCA DN form does not cover, are
 * read via JCA's `getExtensionValue` plus BouncyCastle ASN.1 to unwrap the DER
 * octet-string encoding (see the `extension*` helpers below).
 */
internal open class X509Certificate(internal val delegate: java.security.cert.X509Certificate) {

    /** Subject distinguished name, rendered as RFC 2253. */
    val subjectName: String
        get() = delegate.subjectX500Principal.getName(X500Principal.RFC2253)

    /** Issuer distinguished name, rendered as RFC 2253. */
    val issuerName: String
        get() = delegate.issuerX500Principal.getName(X500Principal.RFC2253)

    /** The subject Common Name (RDN tag 2.5.4.3), or null if absent. */
    val subjectCommonName: String?
        get() {
            // Reparses the encoded subject with BouncyCastle and takes the first value of the
            // first RDN holding a CN, so a certificate with several CNs reports only one, and one
            // without a CN yields null.
            val cn = X500Name.getInstance(delegate.subjectX500Principal.encoded)
                .getRDNs(BCStyle.CN).firstOrNull()?.first?.value
            // Converts the ASN.1 string value to plain text instead of returning its encoded form.
            return cn?.let { IETFUtils.valueToString(it) }
        }

    /** Start of validity. */
    val validFrom: Instant
        get() = Instant.fromEpochMilliseconds(delegate.notBefore.time)

    /** End of validity. */
    val validUntil: Instant
        get() = Instant.fromEpochMilliseconds(delegate.notAfter.time)

    /** True when this certificate is a CA per the basic-constraints extension. */
    val isCertificateAuthority: Boolean
        get() = delegate.basicConstraints != -1

    /**
     * Maximum number of intermediate certificates allowed below this one
     * (the basic-constraints `pathLenConstraint`). Null when the constraint is
     * absent (-1) or unbounded (Integer.MAX_VALUE).
     */
    val maxIntermediateCertificates: Int?
        get() {
            // JCA reports -1 for a non-CA and Integer.MAX_VALUE for a CA with no path limit; for
            // example, 0 means only end-entity certificates may sit directly below this CA.
            val len = delegate.basicConstraints
            return if (len < 0 || len == Integer.MAX_VALUE) null else len
        }

    /** True when the keyUsage extension permits certificate signing (keyCertSign). */
    val allowsCertificateSigning: Boolean
        get() = delegate.keyUsage?.let { it.size > 5 && it[5] } ?: true

    /**
     * Verifies this certificate's signature using the supplied [issuer] certificate's
     * public key.
     *
     * @throws VcekCertificateError.SignatureInvalid on signature failure.
     */
    fun verifySignatureBy(issuer: X509Certificate) {
        try {
            // Passing the BouncyCastle provider makes it, rather than the JVM's default provider
            // list, supply the signature algorithm.
            delegate.verify(issuer.delegate.publicKey, BouncyCastleProviderHolder.provider)
        } catch (e: Exception) {
            // Any exception, including an unknown algorithm or an unusable key, becomes
            // SignatureInvalid, with the original exception attached as the cause.
            throw VcekCertificateError.SignatureInvalid(e.message ?: "certificate signature invalid", e)
        }
    }

    /**
     * Returns the decoded IA5String value of an extension identified by [oid], or
     * null if the extension is absent.
     *
     * The named extensions we read ([VcekOids.PRODUCT_NAME]) carry values whose DER
     * form is an ASN.1 `IA5String` wrapped inside an octet string.
     * JCA's `getExtensionValue` returns the octet string; this strips that wrapper
     * via BouncyCastle, then decodes the inner IA5String.
     *
     * @throws VcekCertificateError.MalformedExtension if the value cannot be decoded
     *   as an IA5String in an octet-string wrapper.
     */
    fun extensionAsIa5String(oid: String): String? {
        // An absent extension returns null before any decoding is attempted.
        val inner = readExtensionInner(oid) ?: return null
        return try {
            // When getInstance rejects bytes that are not an IA5String, the two exception types
            // caught below become MalformedExtension, with the cause kept.
            DERIA5String.getInstance(inner).string
        } catch (e: IllegalStateException) {
            throw VcekCertificateError.MalformedExtension(
                "extension $oid is not a valid IA5String", e,
            )
        } catch (e: ClassCastException) {
            throw VcekCertificateError.MalformedExtension(
                "extension $oid is not a valid IA5String", e,
            )
        }
    }

    /**
     * Returns the decoded non-negative INTEGER value of an extension identified by
     * [oid] as an [Int], or null if the extension is absent.
     *
     * The named extensions we read ([VcekOids.BL_SPL], …, [VcekOids.UCODE_SPL], …) carry
     * values whose DER form is a plain ASN.1 `INTEGER` wrapped in an octet string.
     * JCA's `getExtensionValue` returns the octet string; this strips that wrapper via
     * BouncyCastle, then decodes the inner INTEGER.
     *
     * @throws VcekCertificateError.MalformedExtension if the value cannot be decoded as a
     *   non-negative INTEGER in an octet-string wrapper, or does not fit in an [Int].
     */
    fun extensionAsInteger(oid: String): Int? {
        val inner = readExtensionInner(oid) ?: return null
        val value: BigInteger = try {
            // Decodes the inner DER as an INTEGER; an IllegalArgumentException raised here is
            // reported as MalformedExtension.
            ASN1Integer.getInstance(inner).value
        } catch (e: IllegalArgumentException) {
            throw VcekCertificateError.MalformedExtension(
                "extension $oid is not a valid INTEGER", e,
            )
        }
        // Reject negative values and values beyond the Int range.
        if (value.signum() < 0 || value.bitLength() > 31) {
            // A bitLength above 31 means the value exceeds Int.MAX_VALUE; for example, 2^31 has
            // bitLength 32 and is rejected, while 2^31-1 has bitLength 31 and passes.
            throw VcekCertificateError.MalformedExtension(
                "extension $oid INTEGER does not fit in Int (got $value)",
            )
        }
        // After the sign and size checks, toInt is exact and cannot truncate.
        return value.toInt()
    }

    /**
     * Returns the DER-encoded inner value of the extension identified by [oid]: the octet
     * string's contents (which, for AMD's extensions, is the ASN.1 value itself), or null
     * if the extension is absent.
     *
     * @throws VcekCertificateError.MalformedExtension if the extension value is not a
     *   DER octet string.
     */
    private fun readExtensionInner(oid: String): ByteArray? {
        // JCA returns the extension value DER-wrapped in an octet string.
        val wrapped = delegate.getExtensionValue(oid) ?: return null
        // Only the first ASN.1 object is read. If that object is not an octet string, or the input
        // is empty, the safe cast gives null and the exception below is thrown, while use closes
        // the stream in every case.
        val octets = ASN1InputStream(ByteArrayInputStream(wrapped)).use { input ->
            (input.readObject() as? ASN1OctetString)?.octets
        } ?: throw VcekCertificateError.MalformedExtension(
            "extension $oid value is not wrapped in an OCTET STRING",
        )
        // These bytes are themselves DER, which the typed decoders parse directly.
        return octets
    }
}
