/*
 * Holds one decoded SEV-SNP attestation report as plain values, with one constructor parameter per
 * firmware field in offset order and the untouched input bytes in raw.
 * AttestationReportParser.parse fills every parameter. Nullable fields are null when the report's
 * version predates them: the CPUID bytes below Version 3 and the mitigation vectors below Version
 * 5. Each byte-array field is a separate copy cut from the input, so the signed region can be
 * re-checked from raw independently of the decoded values. The companion constants fix the size
 * check and the split between signed bytes and the signature block.
 */
package tech.galrotix.routex.settlement

/**
 * A parsed AMD SEV-SNP attestation report: the 1184-byte, little-endian structure produced
 * by the firmware. Every field is exposed as Kotlin types; no interpretation is applied here
 * (e.g. `vmpl` is just the raw VMPL number, not a verdict).
 */
class AttestationReport(
    // 0x000 — version, guest SVN, policy
    /** Report version reported by firmware. */
    val version: Long,
    /** Guest security-version number. */
    val guestSvn: Long,
    /** Guest policy with individual bit fields parsed. */
    val policy: GuestPolicy,
    /** 0x010 — 16-byte family ID provided at launch. */
    val familyId: ByteArray,
    /** 0x020 — 16-byte image ID provided at launch. */
    val imageId: ByteArray,
    /** 0x030 — VMPL the report was requested at. */
    val vmpl: Long,
    /** 0x034 — signature algorithm the report is signed with. */
    val signatureAlgo: SignatureAlgorithm,
    // 0x038 — platform version and platform info
    /** 0x038 — current TCB version. */
    val currentTcb: TcbVersion,
    /** 0x040 — platform information field with individual bit fields parsed. */
    val platformInfo: PlatformInfo,
    /** 0x048 — signing-key info with individual bit fields parsed. */
    val keyInfo: KeyInfo,
    // 0x050 — report data and measurement
    /** 0x050 — 64 bytes of guest-supplied data, copied verbatim into the report. */
    val reportData: ByteArray,
    /** 0x090 — 48-byte launch measurement. */
    val measurement: ByteArray,
    // 0x0C0 — host data, digests, IDs
    /** 0x0C0 — 32 bytes of host-supplied data. */
    val hostData: ByteArray,
    /** 0x0E0 — 48-byte ID key digest. */
    val idKeyDigest: ByteArray,
    /** 0x110 — 48-byte author key digest. */
    val authorKeyDigest: ByteArray,
    /** 0x140 — 32-byte report ID. */
    val reportId: ByteArray,
    /** 0x160 — 32-byte report ID for migration agents. */
    val reportIdMa: ByteArray,
    // 0x180 — reported TCB
    /** 0x180 — reported TCB version. */
    val reportedTcb: TcbVersion,
    /** 0x188 — CPUID Fam_ID of the reporting platform; null if Version < 3. */
    val cpuidFamId: Int?,
    /** 0x189 — CPUID Mod_ID of the reporting platform; null if Version < 3. */
    val cpuidModId: Int?,
    /** 0x18A — CPUID Step of the reporting platform; null if Version < 3. */
    val cpuidStep: Int?,
    /** 0x1A0 — 64-byte chip ID, all zeros if masked. */
    val chipId: ByteArray,
    // 0x1E0 — committed TCB, firmware versions, launch TCB
    /** 0x1E0 — committed TCB version. */
    val committedTcb: TcbVersion,
    /** 0x1E8 — current firmware version (build/minor/major). */
    val currentVersion: FirmwareVersion,
    /** 0x1EC — committed firmware version (build/minor/major). */
    val committedVersion: FirmwareVersion,
    /** 0x1F0 — TCB version at launch. */
    val launchTcb: TcbVersion,
    /** 0x1F8 — launch mitigation vector; null if Version < 5. */
    val launchMitVector: Long?,
    /** 0x200 — current mitigation vector; null if Version < 5. */
    val currentMitVector: Long?,
    // 0x2A0 — signature block
    val signature: ReportSignature,
    /** The original 1184 input bytes, retained verbatim for signature verification. */
    val raw: ByteArray,
) {
    /**
     * REPORT_LENGTH is the only size parse accepts, so any other length fails before a field is
     * read. The signature block starts at 0x2A0 = 672, and the parser takes 512 bytes from there,
     * ending exactly at 1184. The bytes to verify are therefore raw[0 until 672], which is why
     * SIGNATURE_TBS_LENGTH simply equals SIGNATURE_OFFSET.
     */
    companion object {
        /** Total byte length of a serialized attestation report. */
        const val REPORT_LENGTH = 1184

        /** Byte offset where the signature block begins (0x2A0). */
        const val SIGNATURE_OFFSET = 0x2A0

        /** Length of the signed region — bytes `0x000..SIGNATURE_OFFSET`. */
        const val SIGNATURE_TBS_LENGTH = SIGNATURE_OFFSET
    }
}
