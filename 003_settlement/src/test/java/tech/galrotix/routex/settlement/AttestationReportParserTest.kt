package tech.galrotix.routex.settlement

import kotlin.test.Test
import kotlin.test.assertEquals

class AttestationReportParserTest {
    /** A version-5 report whose four TCB fields all hold [tcb], from a CPU of [family]. */
    private fun report(family: Int, tcb: List<Int>): ByteArray {
        val bytes = ByteArray(AttestationReport.REPORT_LENGTH)
        bytes[0] = 5
        bytes[0x188] = family.toByte()
        for (offset in listOf(0x038, 0x180, 0x1E0, 0x1F0)) {
            tcb.forEachIndexed { i, b -> bytes[offset + i] = b.toByte() }
        }
        return bytes
    }

    @Test
    fun `Milan and Genoa TCB_VERSION reads bootloader, tee, snp and microcode from AMD's bytes`() {
        val parsed = AttestationReportParser.parse(report(0x19, listOf(3, 1, 0, 0, 0, 0, 0x18, 0xDB)))
        for (tcb in listOf(parsed.currentTcb, parsed.reportedTcb, parsed.committedTcb, parsed.launchTcb)) {
            assertEquals(listOf(3, 1, 0x18, 0xDB, 0), listOf(tcb.bootloader, tcb.tee, tcb.snp, tcb.microcode, tcb.fmc))
        }
    }

    @Test
    fun `Turin TCB_VERSION reads fmc, bootloader, tee, snp and microcode from AMD's bytes`() {
        val parsed = AttestationReportParser.parse(report(0x1A, listOf(2, 3, 1, 0x51, 0, 0, 0, 0x4E)))
        for (tcb in listOf(parsed.currentTcb, parsed.reportedTcb, parsed.committedTcb, parsed.launchTcb)) {
            assertEquals(listOf(3, 1, 0x51, 0x4E, 2), listOf(tcb.bootloader, tcb.tee, tcb.snp, tcb.microcode, tcb.fmc))
        }
    }
}
