/*
 * Turns the fixed-size SEV-SNP report into an AttestationReport by reading each field at a fixed
 * offset with unsigned little-endian helpers and copying byte-array fields out of the input. parse
 * first checks the length, then reads the version, which gates the CPUID bytes and the mitigation
 * vectors. It settles once which of two TCB_VERSION byte layouts applies, before decoding all four
 * TCB fields with it. Bit-packed words become flag objects that keep their raw value, and the
 * signature block is sliced last. The object holds no state, so calls are independent.
 */
package tech.galrotix.routex.settlement

/**
 * Parses the raw 1184-byte SEV-SNP attestation report into a structured [AttestationReport].
 * No interpretation of the values beyond structural parsing is performed here — deciding what
 * counts as "good enough" is the caller's job.
 *
 * Only [SignatureAlgorithm.ECDSA_P384_SHA384] signatures are split into R/S; for any other
 * algorithm R and S are left empty.
 */
object AttestationReportParser {

    // --- Field offsets (little-endian) ------------------
    private const val OFF_VERSION = 0x000
    private const val OFF_GUEST_SVN = 0x004
    private const val OFF_POLICY = 0x008
    private const val OFF_FAMILY_ID = 0x010
    private const val OFF_IMAGE_ID = 0x020
    private const val OFF_VMPL = 0x030
    private const val OFF_SIGNATURE_ALGO = 0x034
    private const val OFF_CURRENT_TCB = 0x038
    private const val OFF_PLAT_INFO = 0x040
    private const val OFF_KEY_INFO = 0x048
    private const val OFF_REPORT_DATA = 0x050
    private const val OFF_MEASUREMENT = 0x090
    private const val OFF_HOST_DATA = 0x0C0
    private const val OFF_ID_KEY_DIGEST = 0x0E0
    private const val OFF_AUTHOR_KEY_DIGEST = 0x110
    private const val OFF_REPORT_ID = 0x140
    private const val OFF_REPORT_ID_MA = 0x160

    // Reported TCB block is 8 bytes; the CPUID fields follow it.
    private const val OFF_REPORTED_TCB = 0x180
    private const val OFF_CPUID_FAM_ID = OFF_REPORTED_TCB + 8
    private const val OFF_CPUID_MOD_ID = OFF_REPORTED_TCB + 9
    private const val OFF_CPUID_STEP = OFF_REPORTED_TCB + 10

    private const val OFF_CHIP_ID = 0x1A0

    // Committed TCB, firmware versions and launch TCB.
    private const val OFF_COMMITTED_TCB = 0x1E0
    private const val OFF_CURRENT_BUILD = 0x1E8
    private const val OFF_CURRENT_MINOR = 0x1E9
    private const val OFF_CURRENT_MAJOR = 0x1EA
    private const val OFF_COMMITTED_BUILD = 0x1EC
    private const val OFF_COMMITTED_MINOR = 0x1ED
    private const val OFF_COMMITTED_MAJOR = 0x1EE
    private const val OFF_LAUNCH_TCB = 0x1F0

    private const val OFF_LAUNCH_MIT_VECTOR = 0x1F8 // valid only when Version >= 5
    private const val OFF_CURRENT_MIT_VECTOR = 0x200 // valid only when Version >= 5

    // Signature block: 512 bytes, algorithm-specific layout.
    private const val SIG_LEN = 0x200
    /**
     * Length of one P-384 scalar; each 72-byte slot is cut down to its first 48 bytes.
     */
    private const val ECDSA_SCALAR_LEN = 48

    // Each ECDSA scalar occupies a fixed 72-byte slot.
    private const val ECDSA_SCALAR_SLOT_LEN = 72

    /**
     * Compared with the CPUID family byte: a family equal to this value selects the non-Turin TCB
     * layout, and any other value selects the Turin-style one.
     */
    private const val MILAN_GENOA_FAMILY = 25

    /**
     * Throws InvalidSize for any length other than 1184, and MaskedChipIdInLegacyReport from the
     * layout check. Beyond those checks and whatever SignatureAlgorithm.fromCode does with the
     * code, field values are taken as they are without validation.
     */
    fun parse(bytes: ByteArray): AttestationReport {
        if (bytes.size != AttestationReport.REPORT_LENGTH) {
            throw AttestationReportDecodeError.InvalidSize(bytes.size)
        }

        val version = readU32Le(bytes, OFF_VERSION)
        val versionI = version.toInt()

        // For Version 1 or 2 the three CPUID bytes are not read and stay null.
        val hasCpuidFields = versionI >= 3
        val cpuidFamId = if (hasCpuidFields) bytes.u8(OFF_CPUID_FAM_ID) else null
        val cpuidModId = if (hasCpuidFields) bytes.u8(OFF_CPUID_MOD_ID) else null
        val cpuidStep = if (hasCpuidFields) bytes.u8(OFF_CPUID_STEP) else null

        // Must run before any parseTcb call, because all four TCB fields share this one layout
        // choice. For a v<3 report with an all-zero chip ID it throws, and parsing stops here.
        val turinLike = isTurinLikeLayout(bytes, versionI)

        val guestSvn = readU32Le(bytes, OFF_GUEST_SVN)
        val policy = parsePolicy(readU64Le(bytes, OFF_POLICY))
        val familyId = bytes.copyOfRange(OFF_FAMILY_ID, OFF_FAMILY_ID + 16)
        val imageId = bytes.copyOfRange(OFF_IMAGE_ID, OFF_IMAGE_ID + 16)
        val vmpl = readU32Le(bytes, OFF_VMPL)

        val signatureAlgo = SignatureAlgorithm.fromCode(readU32Le(bytes, OFF_SIGNATURE_ALGO).toInt())

        val currentTcb = parseTcb(bytes, OFF_CURRENT_TCB, turinLike)
        val platformInfo = parsePlatformInfo(readU64Le(bytes, OFF_PLAT_INFO))
        val keyInfo = parseKeyInfo(readU32Le(bytes, OFF_KEY_INFO).toInt())

        val reportData = bytes.copyOfRange(OFF_REPORT_DATA, OFF_REPORT_DATA + 64)
        val measurement = bytes.copyOfRange(OFF_MEASUREMENT, OFF_MEASUREMENT + 48)
        val hostData = bytes.copyOfRange(OFF_HOST_DATA, OFF_HOST_DATA + 32)
        val idKeyDigest = bytes.copyOfRange(OFF_ID_KEY_DIGEST, OFF_ID_KEY_DIGEST + 48)
        val authorKeyDigest = bytes.copyOfRange(OFF_AUTHOR_KEY_DIGEST, OFF_AUTHOR_KEY_DIGEST + 48)
        val reportId = bytes.copyOfRange(OFF_REPORT_ID, OFF_REPORT_ID + 32)
        val reportIdMa = bytes.copyOfRange(OFF_REPORT_ID_MA, OFF_REPORT_ID_MA + 32)

        val reportedTcb = parseTcb(bytes, OFF_REPORTED_TCB, turinLike)
        val chipId = bytes.copyOfRange(OFF_CHIP_ID, OFF_CHIP_ID + 64)

        val committedTcb = parseTcb(bytes, OFF_COMMITTED_TCB, turinLike)

        // Each firmware version is three single bytes stored as build, minor, major at increasing
        // offsets; for example, bytes 05 02 01 at 0x1E8 give major 1, minor 2, build 5.
        val currentVersion = FirmwareVersion(
            major = bytes.u8(OFF_CURRENT_MAJOR),
            minor = bytes.u8(OFF_CURRENT_MINOR),
            build = bytes.u8(OFF_CURRENT_BUILD),
        )

        val committedVersion = FirmwareVersion(
            major = bytes.u8(OFF_COMMITTED_MAJOR),
            minor = bytes.u8(OFF_COMMITTED_MINOR),
            build = bytes.u8(OFF_COMMITTED_BUILD),
        )

        val launchTcb = parseTcb(bytes, OFF_LAUNCH_TCB, turinLike)

        val launchMitVector = if (versionI >= 5) readU64Le(bytes, OFF_LAUNCH_MIT_VECTOR) else null
        val currentMitVector = if (versionI >= 5) readU64Le(bytes, OFF_CURRENT_MIT_VECTOR) else null

        // Signature is read last; kept raw alongside the parsed R/S.
        val signature = parseSignature(bytes, signatureAlgo)

        // raw gets a copy of the input, so later writes by the caller to its own array do not
        // change the bytes kept for signature checks.
        return AttestationReport(
            version = version,
            guestSvn = guestSvn,
            policy = policy,
            familyId = familyId,
            imageId = imageId,
            vmpl = vmpl,
            signatureAlgo = signatureAlgo,
            currentTcb = currentTcb,
            platformInfo = platformInfo,
            keyInfo = keyInfo,
            reportData = reportData,
            measurement = measurement,
            hostData = hostData,
            idKeyDigest = idKeyDigest,
            authorKeyDigest = authorKeyDigest,
            reportId = reportId,
            reportIdMa = reportIdMa,
            reportedTcb = reportedTcb,
            cpuidFamId = cpuidFamId,
            cpuidModId = cpuidModId,
            cpuidStep = cpuidStep,
            chipId = chipId,
            committedTcb = committedTcb,
            currentVersion = currentVersion,
            committedVersion = committedVersion,
            launchTcb = launchTcb,
            launchMitVector = launchMitVector,
            currentMitVector = currentMitVector,
            signature = signature,
            raw = bytes.copyOf(),
        )
    }

    /**
     * Whether the report uses the Turin-style TCB_VERSION byte layout. From Version 3 on this is
     * decided by the CPUID family; older reports are judged by the chip ID, where only the first
     * 8 bytes being non-zero indicates the Turin-style layout.
     */
    private fun isTurinLikeLayout(bytes: ByteArray, version: Int): Boolean {
        // From Version 3 the family byte alone decides, and the chip ID is not consulted.
        if (version >= 3) {
            return bytes.u8(OFF_CPUID_FAM_ID) != MILAN_GENOA_FAMILY
        }
        // Legacy path: a chip ID of 64 zero bytes gives no layout hint, so decoding is refused.
        val chipIdSpan = OFF_CHIP_ID until OFF_CHIP_ID + 64
        val allZero = chipIdSpan.all { bytes[it].toInt() and 0xFF == 0 }
        if (allZero) throw AttestationReportDecodeError.MaskedChipIdInLegacyReport
        // Turin-style when bytes 8..63 of the chip ID are all zero, meaning only its first 8 bytes
        // carry data; any nonzero byte there selects the other layout.
        val upperHalfSpan = (OFF_CHIP_ID + 8) until (OFF_CHIP_ID + 64)
        return upperHalfSpan.all { bytes[it].toInt() and 0xFF == 0 }
    }

    // The two layouts place the TCB components in different bytes of the 8-byte block (AMD's
    // SEV-SNP ABI TCB_VERSION).
    private fun parseTcb(bytes: ByteArray, offset: Int, turinLike: Boolean): TcbVersion {
        // b holds the block's 8 bytes as values 0..255, indexed by position, while raw keeps the
        // whole block as one number.
        val b = IntArray(8) { bytes[offset + it].toInt() and 0xFF }
        val raw = readU64Le(bytes, offset)
        // Turin-style example: block 0A 03 00 17 00 00 00 D3 gives fmc 10, bootloader 3, tee 0,
        // snp 23 and microcode 0xD3.
        return if (turinLike) {
            TcbVersion(
                bootloader = b[1],
                tee = b[2],
                fmc = b[0],
                snp = b[3],
                microcode = b[7],
                raw = raw,
            )
        } else {
            // Milan/Genoa: bootloader and tee come from bytes 0 and 1, snp from byte 6 and
            // microcode from byte 7; these parts have no FMC, so it is always 0.
            TcbVersion(
                bootloader = b[0],
                tee = b[1],
                fmc = 0,
                snp = b[6],
                microcode = b[7],
                raw = raw,
            )
        }
    }

    /**
     * Bits 0..7 give abiMinor and bits 8..15 give abiMajor; for example, raw 0x00090002 gives
     * abiMinor 2, abiMajor 0, smt true and debug true.
     */
    private fun parsePolicy(raw: Long): GuestPolicy = GuestPolicy(
        abiMinor = (raw and 0xFF).toInt(),
        abiMajor = ((raw ushr 8) and 0xFF).toInt(),
        smtAllowed = bit(raw, 16),
        migrateMaAllowed = bit(raw, 18),
        debugAllowed = bit(raw, 19),
        singleSocketRequired = bit(raw, 20),
        cxlAllowed = bit(raw, 21),
        memAes256Xts = bit(raw, 22),
        raplDis = bit(raw, 23),
        ciphertextHiding = bit(raw, 24),
        pageSwapDisabled = bit(raw, 25),
        raw = raw,
    )

    private fun parsePlatformInfo(raw: Long): PlatformInfo = PlatformInfo(
        smtEnabled = bit(raw, 0),
        tsmeEnabled = bit(raw, 1),
        eccEnabled = bit(raw, 2),
        raplDisabled = bit(raw, 3),
        ciphertextHidingEnabled = bit(raw, 4),
        aliasCheckComplete = bit(raw, 5),
        tioEnabled = bit(raw, 7),
        raw = raw,
    )

    private fun parseKeyInfo(raw: Int): KeyInfo {
        // Bits 2..4 hold the signing-key code. Codes other than 0, 1 and 7 become OTHER, with the
        // number kept in signingKey. For example, raw 5 gives authorKeyEn true, maskChipKey false and
        // code 1, which maps to VLEK.
        val signingKey = (raw ushr 2) and 0x7
        val kind = when (signingKey) {
            0 -> SigningKeyKind.VCEK
            1 -> SigningKeyKind.VLEK
            7 -> SigningKeyKind.NONE
            else -> SigningKeyKind.OTHER
        }
        return KeyInfo(
            authorKeyEn = (raw and 0x1) != 0,
            maskChipKey = ((raw ushr 1) and 0x1) != 0,
            signingKey = signingKey,
            signingKeyKind = kind,
            raw = raw,
        )
    }

    /**
     * Always copies the full 512-byte block from 0x2A0 to the report's end into raw, whatever the
     * algorithm.
     */
    private fun parseSignature(bytes: ByteArray, algo: SignatureAlgorithm): ReportSignature {
        val sigStart = AttestationReport.SIGNATURE_OFFSET
        val raw = bytes.copyOfRange(sigStart, sigStart + SIG_LEN)

        if (algo != SignatureAlgorithm.ECDSA_P384_SHA384) {
            // Only ECDSA is split into R/S; other algorithms keep just the raw block.
            return ReportSignature(
                algorithm = algo,
                rLittleEndian = ByteArray(0),
                sLittleEndian = ByteArray(0),
                raw = raw,
            )
        }

        // ECDSA P-384: r and s each occupy one 72-byte slot.
        // r comes from block bytes 0..71 and s from 72..143; later bytes stay only in raw.
        val r = raw.copyOfRange(0, ECDSA_SCALAR_SLOT_LEN)
        val sStart = ECDSA_SCALAR_SLOT_LEN
        val s = raw.copyOfRange(sStart, sStart + ECDSA_SCALAR_SLOT_LEN)

        // Keep the leading 48 bytes of each slot.
        return ReportSignature(
            algorithm = algo,
            rLittleEndian = r.copyOfRange(0, ECDSA_SCALAR_LEN),
            sLittleEndian = s.copyOfRange(0, ECDSA_SCALAR_LEN),
            raw = raw,
        )
    }

    private fun bit(raw: Long, idx: Int): Boolean = ((raw ushr idx) and 1L) != 0L

    /**
     * Masking with 0xFF turns Kotlin's signed byte into 0..255, so 0xFF reads as 255 rather than
     * -1.
     */
    private fun ByteArray.u8(offset: Int): Int = this[offset].toInt() and 0xFF

    /**
     * Each byte is masked before shifting, so sign extension cannot leak into higher bits; for
     * example, bytes 01 02 00 00 give 513, and FF FF FF FF give 4294967295.
     */
    private fun readU32Le(bytes: ByteArray, offset: Int): Long {
        val b0 = (bytes[offset].toLong() and 0xFF)
        val b1 = (bytes[offset + 1].toLong() and 0xFF)
        val b2 = (bytes[offset + 2].toLong() and 0xFF)
        val b3 = (bytes[offset + 3].toLong() and 0xFF)
        return b0 or (b1 shl 8) or (b2 shl 16) or (b3 shl 24)
    }

    /**
     * Byte i lands at bit 8*i, so the first byte is least significant. If the last byte has its
     * top bit set, the result is a negative Long, which bit still reads correctly.
     */
    private fun readU64Le(bytes: ByteArray, offset: Int): Long {
        var result = 0L
        for (i in 0 until 8) {
            result = result or ((bytes[offset + i].toLong() and 0xFF) shl (i * 8))
        }
        return result
    }
}
