/*
 * Copies one report signed by StandInAttestation and changes its bytes through a little-endian
 * ByteBuffer. It usually signs the copy again, then checks which ReportVerificationError
 * ReportVerifier.verifyBytes throws under Requirements.default or Permissive. Re-signing keeps the
 * signature valid so that a later check is reached. The signature tests pass resign = false so
 * that the changed bytes reach the signature check itself.
 */
package tech.galrotix.routex.settlement

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import tech.galrotix.routex.stub.StandInAttestation

/** Each refusal of ReportVerifier, on a report the stand-in made and a test then changed. */
class ReportVerifierTest {
    private val standIn = StandInAttestation()
    private val roots = VcekRootStore.Pem(standIn.arkPem, standIn.askPem)
    private val chain = standIn.vcekChain()
    private val good = standIn.report(ByteArray(32))

    /** The stand-in's report after [change], signed again by its VCEK unless [resign] is false. */
    private fun changed(resign: Boolean = true, change: (ByteBuffer) -> Unit): ByteArray {
        // The copy is needed because good is shared by each test, and sign writes into the array
        // it is given.
        val report = good.copyOf()
        change(ByteBuffer.wrap(report).order(ByteOrder.LITTLE_ENDIAN))
        return if (resign) standIn.sign(report) else report
    }

    /**
     * Flips the lowest bit of one byte in place.
     */
    private fun ByteBuffer.flip(offset: Int) = put(offset, (get(offset).toInt() xor 1).toByte())

    private inline fun <reified E : Throwable> refused(report: ByteArray, requirements: Requirements = Requirements.default): E =
        assertFailsWith<E> { ReportVerifier.verifyBytes(report, chain, roots, requirements) }

    @Test
    fun `the signature checks refuse a changed report, set slot padding and another algorithm`() {
        // 0x090 holds the launch measurement, which lies inside the signed range below 0x2A0, so
        // the old signature no longer matches.
        refused<ReportVerificationError.BadSignature>(changed(resign = false) { it.flip(0x090) })
        // The R slot at 0x2A0 runs for 72 bytes, up to S at 0x2E8, and R fills only 48 of them.
        // Byte 60 is therefore padding, and setting it is refused.
        refused<ReportVerificationError.UnexpectedSignatureBits>(changed(resign = false) { it.put(0x2A0 + 60, 1) })
        // The algorithm word at 0x034 is 1 in a good report. Setting it to 2 and signing again
        // leaves only the algorithm check to fail.
        refused<ReportVerificationError.UnsupportedSignatureAlgorithm>(changed { it.putInt(0x034, 2) })
    }

    @Test
    fun `the platform checks refuse debug, a VMPL above 3, a key other than the VCEK and a missing alias check`() {
        // This is the good policy 0x30000 plus bit 19, which the verifier reads as debug enabled.
        refused<ReportVerificationError.DebugEnabled>(changed { it.putLong(0x008, 0x30000L or (1L shl 19)) })
        // The VMPL is at 0x030. The value 4 is one above 3, and the error reports it.
        assertEquals(4L, refused<ReportVerificationError.VmplTooHigh>(changed { it.putInt(0x030, 4) }).vmpl)
        // Setting bit 2 of the key info word at 0x048 makes the signing key read as VLEK.
        assertEquals(SigningKeyKind.VLEK, refused<ReportVerificationError.SigningKeyNotVcek>(changed { it.putInt(0x048, 1 shl 2) }).kind)
        // Clearing the platform info word at 0x040, which is 0x20 in a good report, drops the
        // alias-check flag.
        refused<ReportVerificationError.AliasCheckMissing>(changed { it.putLong(0x040, 0L) })
    }

    @Test
    fun `the floors refuse committed version, SNP, MIT vector and microcode below them, and an unlisted CPU model`() {
        // The byte at 0x1EC drops from 65 to 64, which falls below the committed-version floor.
        refused<ReportVerificationError.CommittedVersionBelow>(changed { it.put(0x1EC, 64) })
        // In the 0x1A layout, byte 3 of the committed TCB at 0x1E0 is snp, lowered here from 0x51
        // to 3.
        refused<ReportVerificationError.CommittedSnpBelow>(changed { it.put(0x1E0 + 3, 3) })
        // The current MIT vector is at 0x200 and is 0x37 in a good report. The value 0x17 is below
        // that, and the error names the field.
        assertEquals("current", refused<ReportVerificationError.MitVectorBelow>(changed { it.putLong(0x200, 0x17L) }).field)
        // Microcode, byte 7 of the committed TCB, is lowered from 0x51 to 0x50. The error reports
        // 0x51 as the required value.
        assertEquals(0x51, refused<ReportVerificationError.MicrocodeBelow>(changed { it.put(0x1E0 + 7, 0x50) }).required)
        // 0x189 is the model byte that follows family 0x1A at 0x188, and 0x99 is not a listed
        // model.
        refused<ReportVerificationError.UnknownCpuFamily>(changed { it.put(0x189, 0x99.toByte()) })
    }

    @Test
    fun `a reported TCB that differs from the VCEK's is refused even under Permissive`() {
        // In the reported TCB at 0x180, byte 1 is the bootloader. It is 1 in the VCEK's extension
        // and set to 2 here.
        val error = refused<ReportVerificationError.TcbMismatch>(changed { it.put(0x180 + 1, 2) }, Requirements.Permissive)
        assertEquals("bootloader", error.field)
    }

    @Test
    fun `Permissive accepts a report that only the floors and platform checks refuse`() {
        // This turns debug on, zeroes the byte at 0x1EC and zeroes the committed microcode.
        // Permissive accepts all three changes, but default throws DebugEnabled for the same
        // bytes.
        val report = changed {
            it.putLong(0x008, 0x30000L or (1L shl 19))
            it.put(0x1EC, 0)
            it.put(0x1E0 + 7, 0)
        }
        ReportVerifier.verifyBytes(report, chain, roots, Requirements.Permissive)
        refused<ReportVerificationError.DebugEnabled>(report)
    }
}
