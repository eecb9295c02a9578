package tech.galrotix.routex.settlement

import tech.galrotix.routex.settlement.internal.VcekCertificate

/**
 * Result of successful VCEK chain verification.
 */
public class VcekChainVerifyResult internal constructor(
    public val leafSubjectName: String,
    public val family: CpuFamily,
    public val productName: String,
    internal val leaf: VcekCertificate,
    public val vcekTcb: TcbVersion,
)
