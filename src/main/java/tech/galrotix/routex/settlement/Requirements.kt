/*
 * Defines the floor bundles read by the pinned verification path: each Pinned object supplies one
 * PerProduct record per CPU family plus a microcode table keyed by family, model and stepping.
 * ReportVerifier first calls forFamily with the chain's family, then calls minMicrocode only when
 * the report carries both CPUID fields. Sb3023 reuses Sb3020's Milan record unchanged and copies
 * the Genoa and Turin records with only minMitVector raised; default points to Sb3023.
 */
package tech.galrotix.routex.settlement

/**
 * Per-call verification mode for [ReportVerifier.verify].
 *
 * [Pinned] applies a known-good floor bundle, names exported below.
 *
 * [Permissive] turns off every floor and platform-state check, leaving
 * only cryptographic verification (report ECDSA and TCB match against
 * the VCEK).
 */
sealed class Requirements {
    /** Appliance-pinned verification. */
    sealed class Pinned : Requirements() {
        abstract val milan: PerProduct

        abstract val genoa: PerProduct

        abstract val turin: PerProduct

        /**
         * Because this when is an expression with no else branch, every new CpuFamily value needs
         * a branch here before the code compiles.
         */
        fun forFamily(family: CpuFamily): PerProduct = when (family) {
            CpuFamily.MILAN -> milan
            CpuFamily.GENOA -> genoa
            CpuFamily.TURIN -> turin
        }

        /** Per-generation minimum microcode for (family, model, stepping).
         * Returns null if the (family, model, stepping) triple is not in
         * the entry's known-good table. */
        abstract fun minMicrocode(family: CpuFamily, model: Int, stepping: Int): Int?
    }

    /** Disables every floor and platform-state check. Cryptographic
     * verification (report ECDSA-P384 signature) stays on. Use only when
     * you intentionally want a signature-only attestation check. */
    object Permissive : Requirements()

    /**
     * The verifier compares every floor with <, so equal values pass; a Genoa report with
     * committed version 1.55.49 and SNP 27 meets this record.
     */
    object Sb3020 : Pinned() {
        override val milan = PerProduct(
            minCommittedVersion = FirmwareVersion(1, 55, 35),
            minCommittedTcbSnp = 27,
            fallbackMicrocode = 0xDE,
            minMitVector = MIT_VECTOR_BIT_1,
        )
        override val genoa = PerProduct(
            minCommittedVersion = FirmwareVersion(1, 55, 49),
            minCommittedTcbSnp = 27,
            fallbackMicrocode = 0x56,
            minMitVector = MIT_VECTOR_BIT_1,
        )
        override val turin = PerProduct(
            minCommittedVersion = FirmwareVersion(1, 55, 65),
            minCommittedTcbSnp = 4,
            fallbackMicrocode = 0x50,
            minMitVector = MIT_VECTOR_BIT_0,
        )
        /**
         * Returns null for any triple not listed, and the verifier turns that into
         * UnknownCpuFamily; in this object, the first entry of each family equals that family's
         * fallbackMicrocode.
         */
        override fun minMicrocode(family: CpuFamily, model: Int, stepping: Int): Int? = when (family) {
            CpuFamily.MILAN -> when {
                model == 0x01 && stepping == 0x01 -> 0xDE
                model == 0x01 && stepping == 0x02 -> 0x45
                else -> null
            }
            CpuFamily.GENOA -> when {
                model == 0x11 && stepping == 0x01 -> 0x56
                model == 0x11 && stepping == 0x02 -> 0x51
                model == 0xA0 && stepping == 0x02 -> 0x1B
                else -> null
            }
            CpuFamily.TURIN -> when {
                model == 0x02 && stepping == 0x01 -> 0x50
                model == 0x11 && stepping == 0x00 -> 0x4D
                else -> null
            }
        }
    }

    object Sb3023 : Pinned() {
        override val milan = Sb3020.milan
        /**
         * copy keeps every other Genoa field from Sb3020, so a change to Sb3020's genoa floors
         * also changes this record.
         */
        override val genoa = Sb3020.genoa.copy(minMitVector = MIT_VECTOR_BIT_0 or MIT_VECTOR_BIT_1)
        override val turin = Sb3020.turin.copy(
            minMitVector = MIT_VECTOR_BIT_0 or MIT_VECTOR_BIT_1 or MIT_VECTOR_BIT_2 or MIT_VECTOR_BIT_4 or MIT_VECTOR_BIT_5,
        )
        /**
         * Differs from Sb3020 only in the Milan model 0x01 stepping 0x02 entry and both Turin
         * entries; the Genoa entries are identical.
         */
        override fun minMicrocode(family: CpuFamily, model: Int, stepping: Int): Int? = when (family) {
            CpuFamily.MILAN -> when {
                model == 0x01 && stepping == 0x01 -> 0xDE
                model == 0x01 && stepping == 0x02 -> 0x47
                else -> null
            }
            CpuFamily.GENOA -> when {
                model == 0x11 && stepping == 0x01 -> 0x56
                model == 0x11 && stepping == 0x02 -> 0x51
                model == 0xA0 && stepping == 0x02 -> 0x1B
                else -> null
            }
            CpuFamily.TURIN -> when {
                model == 0x02 && stepping == 0x01 -> 0x51
                model == 0x11 && stepping == 0x00 -> 0x4E
                else -> null
            }
        }
    }

    /**
     * default is a getter, so it returns the Sb3023 object each time it is read.
     */
    companion object {
        /** Default `Requirements` for production verifiers. */
        val default: Pinned get() = Sb3023
    }
}
