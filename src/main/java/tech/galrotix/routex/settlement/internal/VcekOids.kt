/*
 * OID strings of the VCEK extensions read through X509Certificate: a product name stored as
 * IA5String and integer-valued component levels.
 */
package tech.galrotix.routex.settlement.internal

/** AMD VCEK X.509 extension OIDs. */
internal object VcekOids {
    const val PRODUCT_NAME: String = "1.3.6.1.4.1.3704.1.2"
    const val BL_SPL: String = "1.3.6.1.4.1.3704.1.3.1"
    const val TEE_SPL: String = "1.3.6.1.4.1.3704.1.3.2"
    const val SNP_SPL: String = "1.3.6.1.4.1.3704.1.3.3"
    const val UCODE_SPL: String = "1.3.6.1.4.1.3704.1.3.8"
    const val FMC_SPL: String = "1.3.6.1.4.1.3704.1.3.9"
}
