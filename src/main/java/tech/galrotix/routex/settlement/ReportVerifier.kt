/*
 * Checks a parsed SNP attestation report against a verified VCEK certificate chain and throws a
 * ReportVerificationError subtype at the first check that fails, returning normally only when
 * every check passes. verifyBytes is the entry point for raw inputs: it verifies the PEM chain
 * against the root store, parses the report, then dispatches on the Requirements variant. Both
 * paths run the same cryptographic core in the same order: algorithm gate, signature padding,
 * signature over the report prefix, then TCB equality with the VCEK. The pinned path adds
 * platform-state and floor checks between the signature and the TCB comparison, and the object
 * holds no state.
 */
package tech.galrotix.routex.settlement

object ReportVerifier {
    /**
     * Pure verification of a parsed report against a verified certificate
     * chain. [requirements] is sealed: [Requirements.Pinned] applies the
     * appliance floor bundle, [Requirements.Permissive] runs
     * cryptography-only checks.
     *
     * Of the SNP `policy` field, this verifier only requires
     * `DEBUG_ALLOWED == 0`; it further requires `VMPL <= 3` and
     * `SIGNING_KEY == VCEK`.
     */
    fun verify(
        report: AttestationReport,
        chain: VcekChainVerifyResult,
        requirements: Requirements,
    ) = when (requirements) {
        is Requirements.Pinned -> verifyPinned(report, chain, requirements)
        is Requirements.Permissive -> verifyPermissive(report, chain)
    }

    /** Permissive path: cryptography only. No DEBUG/VMPL/floors. */
    private fun verifyPermissive(report: AttestationReport, chain: VcekChainVerifyResult) {
        // Same algorithm gate as the pinned path, so a report with another algorithm fails with
        // its own code instead of as a bad signature.
        if (report.signatureAlgo != SignatureAlgorithm.ECDSA_P384_SHA384) {
            throw ReportVerificationError.UnsupportedSignatureAlgorithm(report.signatureAlgo.code)
        }
        // Padding is checked before the signature, so a report with non-zero slot padding is
        // rejected with its own error before any ECDSA work.
        verifySignatureZeroPadding(report)
        verifyReportSignature(report, chain)
        // Even with no floors, the reported TCB must equal the TCB carried by the leaf VCEK, which
        // ties the report to that certificate.
        verifyTcbAgainstVcek(report.reportedTcb, chain.vcekTcb)
    }

    /**
     * The chain is verified before the report is parsed, so a bad chain fails before the report
     * bytes are read, and errors from either step propagate unchanged. Returns the parsed report
     * and chain so callers can read fields such as the family or TCB once all checks have passed.
     */
    fun verifyBytes(
        reportBytes: ByteArray,
        vcekChainPem: String,
        rootStore: VcekRootStore,
        requirements: Requirements,
    ): Pair<AttestationReport, VcekChainVerifyResult> {
        val chain = VcekChainOps.verify(vcekChainPem, rootStore)
        val report = AttestationReportParser.parse(reportBytes)
        // verify returns no useful value; success is signalled only by the absence of an
        // exception.
        verify(report, chain, requirements)
        return report to chain
    }

    /**
     * Appliance floor enforcement path — see [verify] doc.
     */
    private fun verifyPinned(
        report: AttestationReport,
        chain: VcekChainVerifyResult,
        requirements: Requirements.Pinned,
    ) {
        // 0. P-384 is the only signature algorithm accepted here; reject
        // others explicitly rather than producing a "bad signature" error.
        if (report.signatureAlgo != SignatureAlgorithm.ECDSA_P384_SHA384) {
            throw ReportVerificationError.UnsupportedSignatureAlgorithm(report.signatureAlgo.code)
        }
        verifySignatureZeroPadding(report)

        // 1. ECDSA-P384 signature over report bytes [0..0x2A0] with the leaf VCEK pubkey.
        verifyReportSignature(report, chain)

        // 2a. CPUID alias check must have run before launch.
        if (!report.platformInfo.aliasCheckComplete) {
            throw ReportVerificationError.AliasCheckMissing()
        }

        // 2b. Require DEBUG_ALLOWED == 0, VMPL <= 3 and SIGNING_KEY == VCEK.
        if (report.policy.debugAllowed) throw ReportVerificationError.DebugEnabled()
        // vmpl is compared as a Long: for example, 3 passes and 4 throws VmplTooHigh(4).
        if (report.vmpl > 3L) throw ReportVerificationError.VmplTooHigh(report.vmpl)
        if (report.keyInfo.signingKeyKind != SigningKeyKind.VCEK) {
            throw ReportVerificationError.SigningKeyNotVcek(report.keyInfo.signingKeyKind)
        }

        // The floor bundle is chosen by the family from the verified chain, not from the report,
        // so the floors follow the certified chip generation.
        val perProduct = requirements.forFamily(chain.family)

        // 3. committed_version and committed_tcb minimums.
        if (report.committedVersion.packed() < perProduct.minCommittedVersion.packed()) {
            throw ReportVerificationError.CommittedVersionBelow(
                perProduct.minCommittedVersion,
                report.committedVersion,
            )
        }
        // Only the SNP component of committed_tcb has a per-product floor here; microcode is
        // checked further down, and no other committed component is checked against a floor.
        if (report.committedTcb.snp < perProduct.minCommittedTcbSnp) {
            throw ReportVerificationError.CommittedSnpBelow(
                perProduct.minCommittedTcbSnp,
                report.committedTcb.snp,
            )
        }

        // 3a. MIT vector floor — current_mit_vector and launch_mit_vector
        // must be a superset of perProduct.minMitVector.
        verifyMitVector("current", perProduct.minMitVector, report.currentMitVector)
        // Both vectors must meet the same floor, and a floor of 0 skips both checks.
        verifyMitVector("launch", perProduct.minMitVector, report.launchMitVector)

        // 3b. CPUID-aware microcode minimum, when the report carries CPUID
        // identity: the chip's exact `(family, model, stepping)` must be on
        // the known-good table. Otherwise the per-product fallback applies.
        val cpuModel = report.cpuidModId
        val cpuStepping = report.cpuidStep
        // When both CPUID fields are present, an unlisted model or stepping is rejected rather
        // than falling back. With Sb3023, a Milan report with model 0x01 and stepping 0x02 needs
        // microcode 0x47, while stepping 0x03 throws UnknownCpuFamily. If either field is null,
        // perProduct.fallbackMicrocode is used.
        val minMicrocode = if (cpuModel != null && cpuStepping != null) {
            requirements.minMicrocode(chain.family, cpuModel, cpuStepping)
                ?: throw ReportVerificationError.UnknownCpuFamily(
                    "no microcode requirement for family=${chain.family} model=$cpuModel step=$cpuStepping",
                )
        } else {
            perProduct.fallbackMicrocode
        }
        // The microcode floor applies to committed_tcb, while reported_tcb is only matched against
        // the VCEK in the next step.
        if (report.committedTcb.microcode < minMicrocode) {
            throw ReportVerificationError.MicrocodeBelow(
                minMicrocode,
                report.committedTcb.microcode,
            )
        }

        // 4. Drop-in equality between report.reported_tcb and VCEK extension values.
        verifyTcbAgainstVcek(report.reportedTcb, chain.vcekTcb)
    }

    /**
     * MIT-vector coverage check. `required == 0` skips (no floor declared).
     * When `required != 0` we refuse a report that:
     *   - has no MIT-vector field (`actual == null`), or
     *   - doesn't have every required bit set.
     */
    private fun verifyMitVector(field: String, required: Long, actual: Long?) {
        // A zero floor returns before actual is read, so a report without the field still passes.
        if (required == 0L) return
        // Example: with required 3, an actual value of 7 passes because 7 and 3 is 3, while 5
        // fails because 5 and 3 is 1.
        if (actual == null || (actual and required) != required) {
            throw ReportVerificationError.MitVectorBelow(field, required, actual)
        }
    }

    /**
     * If the signature is ECDSA-P384 over SHA-384, the R/s slots each carry
     * 72 bytes where the upper 24 bytes (indices 48..72 of each slot) must be
     * zero.
     *
     * Only reachable today for [SignatureAlgorithm.ECDSA_P384_SHA384]:
     * [verify] rejects every other algorithm with
     * [ReportVerificationError.UnsupportedSignatureAlgorithm] before
     * calling here. The guard is kept so this function is correct on
     * its own.
     */
    private fun verifySignatureZeroPadding(report: AttestationReport) {
        val signature = report.signature
        val rawSig = signature.raw
        // The algorithm is read from the signature object itself, not from report.signatureAlgo.
        if (signature.algorithm != SignatureAlgorithm.ECDSA_P384_SHA384) return

        // raw must hold at least 144 bytes, or copyOfRange throws IndexOutOfBoundsException.
        val rSlot = rawSig.copyOfRange(0, 72)
        val sSlot = rawSig.copyOfRange(72, 144)
        // Only the upper 24 bytes of each 72-byte slot are checked; the low 48 bytes of each slot
        // are the 384-bit value.
        for (i in 48 until 72) {
            if (rSlot[i] != 0.toByte() || sSlot[i] != 0.toByte()) {
                throw ReportVerificationError.UnexpectedSignatureBits()
            }
        }
    }

    /**
     * Converts R and s to big-endian and hands them to the runtime verifier
     * under the leaf VCEK's pubkey. The signed prefix is `report.raw[0..672]`.
     */
    private fun verifyReportSignature(report: AttestationReport, chain: VcekChainVerifyResult) {
        // SIGNATURE_TBS_LENGTH is 0x2A0, the range named in the pinned path, and raw must be at
        // least that long for copyOfRange to succeed.
        val signedBytes = report.raw.copyOfRange(0, AttestationReport.SIGNATURE_TBS_LENGTH)
        // reversedArray returns new arrays, so the report's own signature fields are left
        // unchanged.
        val rBigEndian = report.signature.rLittleEndian.reversedArray()
        val sBigEndian = report.signature.sLittleEndian.reversedArray()

        // An exception from the leaf verifier becomes BadSignature with the cause kept, and a
        // false result becomes BadSignature without a cause, so callers see one error type for
        // both cases.
        val ok = try {
            chain.leaf.verifyEcdsaP384Sha384Signature(signedBytes, rBigEndian, sBigEndian)
        } catch (e: Exception) {
            throw ReportVerificationError.BadSignature(cause = e)
        }
        if (!ok) throw ReportVerificationError.BadSignature()
    }

    /**
     * All five components must match exactly, and the first mismatch throws with the field name,
     * then the VCEK value, then the reported value.
     */
    private fun verifyTcbAgainstVcek(reported: TcbVersion, vcek: TcbVersion) {
        // Drop-in equality between report.reported_tcb and the components
        // carried by the leaf VCEK.
        if (reported.bootloader != vcek.bootloader) {
            throw ReportVerificationError.TcbMismatch("bootloader", vcek.bootloader, reported.bootloader)
        }
        if (reported.tee != vcek.tee) {
            throw ReportVerificationError.TcbMismatch("tee", vcek.tee, reported.tee)
        }
        if (reported.snp != vcek.snp) {
            throw ReportVerificationError.TcbMismatch("snp", vcek.snp, reported.snp)
        }
        if (reported.microcode != vcek.microcode) {
            throw ReportVerificationError.TcbMismatch("microcode", vcek.microcode, reported.microcode)
        }
        if (reported.fmc != vcek.fmc) {
            throw ReportVerificationError.TcbMismatch("fmc", vcek.fmc, reported.fmc)
        }
    }
}
