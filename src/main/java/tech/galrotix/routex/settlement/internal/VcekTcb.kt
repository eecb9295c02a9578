package tech.galrotix.routex.settlement.internal

/**
 * Firmware versions bundled into a VCEK's extensions. Only [fmc] may be absent.
 */
internal data class VcekTcb(
    val bootloader: Int,
    val tee: Int,
    val snp: Int,
    val microcode: Int,
    /** FMC TCB component; null when absent. */
    val fmc: Int?,
)
