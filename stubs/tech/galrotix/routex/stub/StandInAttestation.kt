/*
 * STAND-IN, not the real server: the attestation side of the Routex server stand-in used by the
 * tests and the README's start command. It makes its own certificate chain (ARK -> ASK -> VCEK,
 * none of them AMD's), its own Ed25519 system-version key and a launch measurement at start, and
 * for every key settlement a 1184-byte SEV-SNP style report signed by its VCEK key. A RoutexClient
 * refuses all of it, because AmdRootStore trusts no certificate of this chain.
 */
package tech.galrotix.routex.stub

import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.Date
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.DERIA5String
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.bouncycastle.openssl.jcajce.JcaPEMWriter
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/** TCB of the stand-in's "Turin" platform: fmc, bootloader, tee, snp, microcode. */
private const val TCB_FMC = 0x51
private const val TCB_BOOTLOADER = 1
private const val TCB_TEE = 0
private const val TCB_SNP = 0x51
private const val TCB_MICROCODE = 0x51

internal class StandInAttestation {
    private val random = SecureRandom()
    private val notBefore = Date.from(Instant.now().minus(1, ChronoUnit.DAYS))
    private val notAfter = Date.from(Instant.now().plus(365, ChronoUnit.DAYS))

    private val arkKeys = ecKeyPair()
    private val askKeys = ecKeyPair()
    private val vcekKeys = ecKeyPair()
    private val ark = certificate("CN=ARK-Turin,OU=Routex stand-in", "CN=ARK-Turin,OU=Routex stand-in", arkKeys, arkKeys, ca = true)
    private val ask = certificate("CN=SEV-Turin,OU=Routex stand-in", "CN=ARK-Turin,OU=Routex stand-in", askKeys, arkKeys, ca = true)

    /** The VCEK's AMD extensions: product name and the TCB it certifies. */
    val vcekExtensions: List<Pair<String, ASN1Encodable>> = listOf(
        "1.3.6.1.4.1.3704.1.2" to DERIA5String("Turin-B0"),
        "1.3.6.1.4.1.3704.1.3.1" to ASN1Integer(TCB_BOOTLOADER.toLong()),
        "1.3.6.1.4.1.3704.1.3.2" to ASN1Integer(TCB_TEE.toLong()),
        "1.3.6.1.4.1.3704.1.3.3" to ASN1Integer(TCB_SNP.toLong()),
        "1.3.6.1.4.1.3704.1.3.8" to ASN1Integer(TCB_MICROCODE.toLong()),
        "1.3.6.1.4.1.3704.1.3.9" to ASN1Integer(TCB_FMC.toLong()),
    )

    val arkPem: String = pem(ark)
    val askPem: String = pem(ask)
    private val vcekChainPem: String = vcekChain()

    private val systemVersionKey = Ed25519PrivateKeyParameters(random)
    val systemVersionPublicKey: ByteArray = systemVersionKey.generatePublicKey().encoded
    val systemVersionKeyId: String = Base64.getEncoder().encodeToString(digest("SHA-256", systemVersionPublicKey))

    /** The launch measurement of the stand-in's "image", signed in the system version. */
    private val measurement: ByteArray = digest("SHA-384", "routex stand-in ${Instant.now()}".encodeToByteArray())
    private val systemVersion: JsonObject = signedSystemVersion()

    /**
     * The settlement answer for a box sealed to the client: the report bound to the box, the VCEK
     * chain, the box and the signed system version.
     */
    fun settlementResponse(sealedBox: ByteArray): JsonObject = buildJsonObject {
        put("attestationReport", Base64.getEncoder().encodeToString(report(digest("SHA-256", sealedBox))))
        put("vcek", vcekChainPem)
        put("chachaBox", Base64.getEncoder().encodeToString(sealedBox))
        put("systemVersion", systemVersion)
    }

    fun report(binding: ByteArray): ByteArray {
        val report = ByteArray(1184)
        val buffer = ByteBuffer.wrap(report).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putInt(0x000, 5)
        buffer.putLong(0x008, 0x30000L)
        buffer.putInt(0x034, 1)
        val tcb = byteArrayOf(TCB_FMC.toByte(), TCB_BOOTLOADER.toByte(), TCB_TEE.toByte(), TCB_SNP.toByte(), 0, 0, 0, TCB_MICROCODE.toByte())
        for (offset in intArrayOf(0x038, 0x180, 0x1E0, 0x1F0)) tcb.copyInto(report, offset)
        buffer.putLong(0x040, 0x20L)
        binding.copyInto(report, 0x050)
        measurement.copyInto(report, 0x090)
        byteArrayOf(0x1A, 0x02, 0x01).copyInto(report, 0x188)
        ByteArray(64).also(random::nextBytes).map { if (it == 0.toByte()) 1 else it }.toByteArray().copyInto(report, 0x1A0)
        byteArrayOf(65, 55, 1).copyInto(report, 0x1E8)
        byteArrayOf(65, 55, 1).copyInto(report, 0x1EC)
        buffer.putLong(0x1F8, 0x37L)
        buffer.putLong(0x200, 0x37L)
        return sign(report)
    }

    /** Signs bytes 0..0x2A0 of [report] with the VCEK key into its R and S slots. */
    fun sign(report: ByteArray): ByteArray {
        val signer = Signature.getInstance("SHA384withECDSA")
        signer.initSign(vcekKeys.private)
        signer.update(report, 0, 0x2A0)
        val rs = ASN1Sequence.getInstance(signer.sign())
        littleEndian48((rs.getObjectAt(0) as ASN1Integer).value).copyInto(report, 0x2A0)
        littleEndian48((rs.getObjectAt(1) as ASN1Integer).value).copyInto(report, 0x2E8)
        return report
    }

    private fun signedSystemVersion(): JsonObject {
        val kind = "routex-stand-in"
        val generation = 1L
        val createdAt = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
        val ref = "stand-in/${systemVersionKeyId.take(8)}"
        val message = (kind + generation + createdAt.removeSuffix("Z") + "+00:00" + ref).encodeToByteArray() + measurement
        val signer = Ed25519Signer()
        signer.init(true, systemVersionKey)
        signer.update(message, 0, message.size)
        return buildJsonObject {
            put("kind", kind)
            put("generation", generation)
            put("createdAt", createdAt)
            put("ref", ref)
            put("launchMeasurement", Base64.getEncoder().encodeToString(measurement))
            put("signature", buildJsonObject {
                put("keyId", systemVersionKeyId)
                put("value", Base64.getEncoder().encodeToString(signer.generateSignature()))
            })
        }
    }

    /** PEM of a VCEK made by the ASK (by default the stand-in's own), followed by the ASK. */
    fun vcekChain(
        subject: String = "CN=SEV-VCEK,OU=Routex stand-in",
        ca: Boolean = false,
        extensions: List<Pair<String, ASN1Encodable>> = vcekExtensions,
    ): String = pem(certificate(subject, "CN=SEV-Turin,OU=Routex stand-in", vcekKeys, askKeys, ca, extensions)) + askPem

    private fun certificate(
        subject: String, issuer: String, keys: KeyPair, issuerKeys: KeyPair, ca: Boolean,
        extensions: List<Pair<String, ASN1Encodable>> = emptyList(),
    ): X509Certificate {
        val builder = JcaX509v3CertificateBuilder(
            X500Name(issuer), BigInteger(64, random), notBefore, notAfter, X500Name(subject), keys.public,
        )
        if (ca) {
            builder.addExtension(Extension.basicConstraints, true, BasicConstraints(true))
            builder.addExtension(Extension.keyUsage, true, KeyUsage(KeyUsage.keyCertSign or KeyUsage.cRLSign))
        }
        for ((oid, value) in extensions) builder.addExtension(ASN1ObjectIdentifier(oid), false, value)
        val signer = JcaContentSignerBuilder("SHA384withECDSA").build(issuerKeys.private)
        return JcaX509CertificateConverter().getCertificate(builder.build(signer))
    }

    private fun ecKeyPair(): KeyPair =
        KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp384r1"), random) }.generateKeyPair()

    private fun pem(certificate: X509Certificate): String =
        java.io.StringWriter().also { out -> JcaPEMWriter(out).use { it.writeObject(certificate) } }.toString()

    private fun digest(algorithm: String, bytes: ByteArray): ByteArray = MessageDigest.getInstance(algorithm).digest(bytes)

    /** [value] as 48 little-endian bytes, as the report's signature slots hold R and S. */
    private fun littleEndian48(value: BigInteger): ByteArray {
        val bigEndian = value.toByteArray().takeLast(48).toByteArray()
        return (ByteArray(48 - bigEndian.size) + bigEndian).reversedArray()
    }
}
