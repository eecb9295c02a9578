/*
 * Adds extension properties to VcekCertificate that read the certificate's extensions: the product
 * name as a string and the TCB versions as integers. Each throws MalformedExtension when a
 * required extension is absent, and only FMC may be null in the returned VcekTcb.
 */
@file:JvmName("VcekCertificateCommon")

package tech.galrotix.routex.settlement.internal

/** AMD product name encoded as an IA5 string in the `1.3.6.1.4.1.3704.1.2` extension. */
internal val VcekCertificate.productName: String
    get() = extensionAsIa5String(SevSnpOid.PRODUCT_NAME) ?: throwMissing(SevSnpOid.PRODUCT_NAME)

/** TCB component versions read from the VCEK extensions; the FMC component is optional. */
internal val VcekCertificate.tcb: VcekTcb
    get() =
        VcekTcb(
            bootloader = requireInt(SevSnpOid.BOOTLOADER),
            tee = requireInt(SevSnpOid.TEE),
            snp = requireInt(SevSnpOid.SNP),
            microcode = requireInt(SevSnpOid.MICROCODE),
            fmc = extensionAsInteger(SevSnpOid.FMC),
        )

/**
 * Because throwMissing returns Nothing, the elvis expression still has type Int.
 */
private fun VcekCertificate.requireInt(oid: String): Int = extensionAsInteger(oid) ?: throwMissing(oid)

private fun throwMissing(oid: String): Nothing =
    throw VcekCertificateError.MalformedExtension("required extension $oid is not present")
