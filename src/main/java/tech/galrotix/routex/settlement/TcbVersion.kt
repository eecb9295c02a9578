/*
 * Value holder for five component version numbers plus a raw Long.
 */
package tech.galrotix.routex.settlement

public data class TcbVersion(
    val bootloader: Int,
    val tee: Int,
    val snp: Int,
    val microcode: Int,
    val fmc: Int,
    val raw: Long,
) {
}
