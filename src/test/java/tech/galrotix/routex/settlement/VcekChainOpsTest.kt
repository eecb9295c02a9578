/*
 * Checks VcekChainOps.verify on PEM chains from StandInAttestation. The good chain yields the
 * family and TCB from the leaf's extensions. Each of these is refused: a missing or foreign
 * issuer, a clock outside the validity period, a CA or misnamed leaf, an unknown product name, a
 * bad TCB extension, and text with no certificate. The optional clock argument lets a test move
 * the current time.
 */
package tech.galrotix.routex.settlement

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.time.Clock
import kotlin.time.Instant
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERIA5String
import tech.galrotix.routex.stub.StandInAttestation

/** Each refusal of VcekChainOps.verify, on chains the stand-in made or made differently. */
class VcekChainOpsTest {
    private val standIn = StandInAttestation()
    private val roots = VcekRootStore.Pem(standIn.arkPem, standIn.askPem)

    /**
     * A fixed clock for the validity checks.
     */
    private fun at(seconds: Long) = object : Clock {
        override fun now() = Instant.fromEpochSeconds(seconds)
    }

    /**
     * Rebuilds the chain with the extension of this OID replaced and the other extensions
     * unchanged.
     */
    private fun withExtension(oid: String, value: org.bouncycastle.asn1.ASN1Encodable) =
        standIn.vcekChain(extensions = standIn.vcekExtensions.map { if (it.first == oid) oid to value else it })

    @Test
    fun `the stand-in's chain gives its product family and TCB`() {
        val result = VcekChainOps.verify(standIn.vcekChain(), roots)
        assertEquals(CpuFamily.TURIN, result.family)
        // These match the extension values: bootloader 1, tee 0, and 0x51 for snp, microcode and
        // fmc.
        assertEquals(TcbVersion(1, 0, 0x51, 0x51, 0x51, 0L), result.vcekTcb)
    }

    @Test
    fun `a chain without a trusted issuer or with a forged issuer is broken`() {
        // Cuts the PEM after the first END CERTIFICATE line, which leaves the VCEK without its
        // ASK. With only the ARK as root, no path reaches the VCEK.
        val leafOnly = standIn.vcekChain().substringBefore("-----END CERTIFICATE-----") + "-----END CERTIFICATE-----"
        assertFailsWith<VcekChainError.ChainBroken> { VcekChainOps.verify(leafOnly, VcekRootStore.Pem(standIn.arkPem)) }
        val other = StandInAttestation()
        // A second StandInAttestation has its own keys, so its roots did not sign this chain.
        assertFailsWith<VcekChainError.ChainBroken> { VcekChainOps.verify(standIn.vcekChain(), VcekRootStore.Pem(other.arkPem, other.askPem)) }
    }

    @Test
    fun `a certificate outside its validity is refused`() {
        val chain = standIn.vcekChain()
        // 4,000,000,000 seconds lies after the certificates' notAfter, and 1,000,000,000 seconds
        // lies before their notBefore.
        assertFailsWith<VcekChainError.ChainBroken> { VcekChainOps.verify(chain, roots, at(4_000_000_000L)) }
        assertFailsWith<VcekChainError.ChainBroken> { VcekChainOps.verify(chain, roots, at(1_000_000_000L)) }
    }

    @Test
    fun `a leaf that is a CA or not named SEV-VCEK is refused`() {
        // A leaf marked as a CA, or with a subject CN other than SEV-VCEK, breaks the chain.
        assertFailsWith<VcekChainError.ChainBroken> { VcekChainOps.verify(standIn.vcekChain(ca = true), roots) }
        assertFailsWith<VcekChainError.ChainBroken> { VcekChainOps.verify(standIn.vcekChain(subject = "CN=SEV-VLEK"), roots) }
    }

    @Test
    fun `an unknown product and a malformed extension are refused`() {
        val product = assertFailsWith<VcekChainError.UnexpectedProduct> {
            // The product extension carries an unknown name, which the error reports back.
            VcekChainOps.verify(withExtension("1.3.6.1.4.1.3704.1.2", DERIA5String("Venice-A0")), roots)
        }
        assertEquals("Venice-A0", product.productName)
        assertFailsWith<VcekChainError.InvalidExtensionValue> {
            // The bootloader extension is set to -1, which the TCB field refuses.
            VcekChainOps.verify(withExtension("1.3.6.1.4.1.3704.1.3.1", ASN1Integer(-1)), roots)
        }
    }

    @Test
    fun `text that holds no certificate is malformed PEM`() {
        // Text with no PEM block gives MalformedPem rather than ChainBroken.
        assertFailsWith<VcekChainError.MalformedPem> { VcekChainOps.verify("no certificate here", roots) }
    }
}
