/*
 * Carries per-product minimums and a fallback value as plain data, and minMitVector is 0 when
 * omitted.
 */
package tech.galrotix.routex.settlement

public data class PerProduct(
    public val minCommittedVersion: FirmwareVersion,
    public val minCommittedTcbSnp: Int,
    public val fallbackMicrocode: Int,
    public val minMitVector: Long = 0L,
)
