/*
 * Builds zeroed buffers of AttestationReport.REPORT_LENGTH with only the version, family and TCB
 * bytes set. It checks how AttestationReportParser.parse lays out the TCB fields for each CPU
 * family and refuses a report of the wrong size. It also checks how a version-2 report takes its
 * layout from the chip id. A report made by StandInAttestation checks the remaining fields at
 * their offsets.
 */
package tech.galrotix.routex.settlement

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import tech.galrotix.routex.stub.StandInAttestation

class AttestationReportParserTest {
    /** A version-5 report whose four TCB fields all hold [tcb], from a CPU of [family]. */
    private fun report(family: Int, tcb: List<Int>): ByteArray {
        val bytes = ByteArray(AttestationReport.REPORT_LENGTH)
        // Byte 0 is the low byte of the little-endian version, so writing 5 there gives version 5.
        bytes[0] = 5
        // The family byte is at 0x188. StandInAttestation writes its family, 0x1A, there too.
        bytes[0x188] = family.toByte()
        // The same eight bytes go to all four TCB offsets, so each parsed TCB field must agree.
        for (offset in listOf(0x038, 0x180, 0x1E0, 0x1F0)) {
            tcb.forEachIndexed { i, b -> bytes[offset + i] = b.toByte() }
        }
        return bytes
    }

    @Test
    fun `Milan and Genoa TCB_VERSION reads bootloader, tee, snp and microcode from AMD's bytes`() {
        // In the family 0x19 layout, byte 0 is the bootloader (3), byte 1 is tee (1), byte 6 is
        // snp (0x18) and byte 7 is microcode (0xDB), while fmc reads as 0.
        val parsed = AttestationReportParser.parse(report(0x19, listOf(3, 1, 0, 0, 0, 0, 0x18, 0xDB)))
        for (tcb in listOf(parsed.currentTcb, parsed.reportedTcb, parsed.committedTcb, parsed.launchTcb)) {
            assertEquals(listOf(3, 1, 0x18, 0xDB, 0), listOf(tcb.bootloader, tcb.tee, tcb.snp, tcb.microcode, tcb.fmc))
        }
    }

    @Test
    fun `Turin TCB_VERSION reads fmc, bootloader, tee, snp and microcode from AMD's bytes`() {
        // In the family 0x1A layout, byte 0 is fmc (2), byte 1 is the bootloader (3), byte 2 is
        // tee (1), byte 3 is snp (0x51) and byte 7 is microcode (0x4E).
        val parsed = AttestationReportParser.parse(report(0x1A, listOf(2, 3, 1, 0x51, 0, 0, 0, 0x4E)))
        for (tcb in listOf(parsed.currentTcb, parsed.reportedTcb, parsed.committedTcb, parsed.launchTcb)) {
            assertEquals(listOf(3, 1, 0x51, 0x4E, 2), listOf(tcb.bootloader, tcb.tee, tcb.snp, tcb.microcode, tcb.fmc))
        }
    }

    @Test
    fun `a report of another size is refused`() {
        // The error carries the length received, and 1183 is one byte short of the 1184 bytes that
        // StandInAttestation reports have.
        assertEquals(1183, assertFailsWith<AttestationReportDecodeError.InvalidSize> { AttestationReportParser.parse(ByteArray(1183)) }.actual)
    }

    @Test
    fun `a legacy report takes its TCB layout from the chip id, and refuses a masked one`() {
        // This is version 2 with family byte 0. The same bytes read fmc 2 and snp 0x51 in the 0x1A
        // layout, but fmc 0 and snp 0x18 (byte 6) in the 0x19 layout.
        val legacy = report(0, listOf(2, 3, 1, 0x51, 0, 0, 0x18, 0x4E)).also { it[0] = 2 }
        // While the chip id at 0x1A0 is still unset, the report is refused as masked.
        assertFailsWith<AttestationReportDecodeError.MaskedChipIdInLegacyReport> { AttestationReportParser.parse(legacy) }
        // A single nonzero byte at the start of the chip id selects the 0x1A layout.
        legacy[0x1A0] = 7
        val turin = AttestationReportParser.parse(legacy)
        assertEquals(listOf(2, 0x51), listOf(turin.reportedTcb.fmc, turin.reportedTcb.snp))
        // For this version-2 report, the cpuid and MIT vector fields come back null.
        assertNull(turin.cpuidFamId)
        assertNull(turin.currentMitVector)
        // Also setting chip id byte 40 switches the reading to the 0x19 layout.
        legacy[0x1A0 + 40] = 7
        assertEquals(listOf(0, 0x18), AttestationReportParser.parse(legacy).reportedTcb.let { listOf(it.fmc, it.snp) })
    }

    @Test
    fun `the fields of a stand-in report decode from their offsets`() {
        // A binding of 32 bytes set to 1, so reportData starts with those same bytes.
        val parsed = AttestationReportParser.parse(StandInAttestation().report(ByteArray(32) { 1 }))
        assertEquals(5L, parsed.version)
        // The policy word 0x30000 written at 0x008 decodes as SMT allowed and debug not allowed.
        assertEquals(listOf(true, false), listOf(parsed.policy.smtAllowed, parsed.policy.debugAllowed))
        assertEquals(true, parsed.platformInfo.aliasCheckComplete)
        assertEquals(SigningKeyKind.VCEK, parsed.keyInfo.signingKeyKind)
        assertEquals(SignatureAlgorithm.ECDSA_P384_SHA384, parsed.signatureAlgo)
        // The bytes 65, 55 and 1 at 0x1EC decode in reverse order, as FirmwareVersion(1, 55, 65).
        assertEquals(FirmwareVersion(1, 55, 65), parsed.committedVersion)
        // Family, model and stepping come from the bytes 0x1A, 2 and 1 at 0x188.
        assertEquals(listOf(0x1A, 2, 1), listOf(parsed.cpuidFamId, parsed.cpuidModId, parsed.cpuidStep))
        assertEquals(listOf(0x37L, 0x37L), listOf(parsed.launchMitVector, parsed.currentMitVector))
        assertEquals(List(32) { 1.toByte() }, parsed.reportData.take(32))
        // R and S come back as 48 bytes each, the size that sign fills per slot.
        assertEquals(listOf(48, 48), listOf(parsed.signature.rLittleEndian.size, parsed.signature.sLittleEndian.size))
    }
}
