/*
 * Verifies a VCEK certificate chain supplied as PEM against a chosen set of roots, then reads the
 * product name and TCB values from the leaf. verify parses the chain and takes the first
 * certificate as the leaf. It links issuers by name from the leaf through the supplied
 * intermediates to a root, checks the signature of each adjacent pair, then checks dates, CA flags
 * and path lengths. Only after that does it read the leaf's fields. Errors from the internal
 * certificate layer are rethrown as VcekChainError subtypes, and the object keeps no state between
 * calls.
 */
package tech.galrotix.routex.settlement

import kotlin.time.Clock
import kotlin.time.Instant
import tech.galrotix.routex.settlement.internal.VcekCertificateError
import tech.galrotix.routex.settlement.internal.X509Certificate
import tech.galrotix.routex.settlement.internal.asVcek
import tech.galrotix.routex.settlement.internal.parseX509CertificateChain
import tech.galrotix.routex.settlement.internal.productName
import tech.galrotix.routex.settlement.internal.tcb

/**
 * VCEK chain verification
 */

object VcekChainOps {

    fun verify(
        vcekChainPem: String,
        rootStore: VcekRootStore,
        clock: Clock = Clock.System,
    ): VcekChainVerifyResult {
        // parseChain has already turned parse failures into MalformedPem, so this guard only
        // catches input that contains no certificates.
        val parsed = parseChain(vcekChainPem)
        if (parsed.isEmpty()) throw VcekChainError.MalformedPem("empty VCEK chain")
        // The first certificate of the chain is the VCEK leaf.
        val leaf = parsed[0].asVcek()
        // Intermediates are chosen by issuer name in buildPath, so their order in the PEM does not
        // matter and unused extras are ignored.
        val intermediates = parsed.drop(1)
        val roots = when (rootStore) {
            is VcekRootStore.Amd -> AmdRootStore.certificates
            is VcekRootStore.Pem -> loadPemRoots(rootStore)
        }
        // Path order is leaf first, anchor last.
        val path = buildPath(leaf, intermediates, roots)
        verifyPathSignatures(path)
        // The clock is read once, so every certificate is judged against the same instant; passing
        // a fixed Clock makes results repeatable.
        verifyConstraints(path, clock.now())

        val subjectCn = leaf.subjectCommonName
        // The common-name check runs only after the whole path has verified.
        if (subjectCn != "SEV-VCEK") {
            throw VcekChainError.ChainBroken(
                "leaf subject common name is not SEV-VCEK",
            )
        }

        // readVcek maps a malformed extension to InvalidExtensionValue instead of letting the
        // internal error escape.
        val productName = readVcek("product name") { leaf.productName }
        val tcb = readVcek("tcb extensions") { leaf.tcb }

        // A missing fmc value becomes 0, and the sixth TcbVersion argument is always 0L.
        return VcekChainVerifyResult(
            leafSubjectName = leaf.subjectName,
            family = inferFamily(productName),
            productName = productName,
            leaf = leaf,
            vcekTcb = TcbVersion(
                tcb.bootloader,
                tcb.tee,
                tcb.snp,
                tcb.microcode,
                tcb.fmc ?: 0,
                0L,
            ),
        )
    }

    internal fun parseChain(pem: String): List<X509Certificate> = try {
        parseX509CertificateChain(pem)
    } catch (error: VcekCertificateError) {
        throw VcekChainError.MalformedPem("failed to parse VCEK PEM chain: ${error.message}", error)
    }

    private fun loadPemRoots(store: VcekRootStore.Pem): List<X509Certificate> {
        // Join anchor and optional intermediate PEM, making sure a newline
        // separates them.
        val combined = buildString {
            append(store.anchorPem)
            store.intermediatePem?.let {
                // endsWith here reads the builder's own content, so a newline is inserted only
                // when the anchor text lacks one. Without it, an anchor ending in "-----END
                // CERTIFICATE-----" would run straight into the next "-----BEGIN" line.
                if (!endsWith("\n")) append('\n')
                append(it)
            }
        }
        return try {
            parseX509CertificateChain(combined)
        } catch (error: VcekCertificateError) {
            // A bad root bundle is reported as MissingRoot, not MalformedPem, so callers can tell
            // it apart from a bad input chain.
            throw VcekChainError.MissingRoot(
                "failed to parse PEM root bundle: ${error.message}",
                error,
            )
        }
    }

    /**
     * Build an issuer chain `[leaf, ..., rootAnchor]`. The order starts at
     * the leaf and terminates at the trust anchor, ready for pairwise
     * verification.
     */
    private fun buildPath(
        leaf: X509Certificate,
        intermediates: List<X509Certificate>,
        roots: List<X509Certificate>,
    ): List<X509Certificate> {
        val path = mutableListOf(leaf)
        var current = leaf
        while (true) {
            // Roots are tried before intermediates at every step, so the walk stops at the first
            // issuer found among the roots. A leaf issued directly by a root gives [leaf, root].
            // Matching is by name only, and signatures are checked later.
            val maybeRoot = roots.firstOrNull { it.subjectName == current.issuerName }
            if (maybeRoot != null) {
                path.add(maybeRoot)
                return path
            }
            val next = intermediates.firstOrNull {
                // Excluding certificates already in the path stops issuer cycles, so the loop runs
                // at most intermediates.size + 1 times.
                it.subjectName == current.issuerName && !path.contains(it)
            } ?: throw VcekChainError.ChainBroken(
                "no trusted issuer for subject=${current.subjectName}",
            )
            path.add(next)
            current = next
        }
    }

    private fun verifyPathSignatures(path: List<X509Certificate>) {
        // A path of n certificates gives n - 1 checks. For example, [leaf, ask, ark] checks leaf
        // against ask, then ask against ark; the anchor's own signature is not checked.
        for (i in 0 until path.size - 1) {
            verifyOne(path[i], path[i + 1], "chain[$i]")
        }
    }

    /**
     * Structural constraints for the verified path: validity periods, CA
     * flags and path length limits. The trust anchor is excluded from the
     * validity and CA/keyCertSign checks.
     */
    private fun verifyConstraints(path: List<X509Certificate>, now: Instant) {
        // buildPath always returns at least two entries, so this only guards direct calls.
        if (path.size < 2) return
        val anchorIndex = path.size - 1
        if (path[0].isCertificateAuthority) {
            throw VcekChainError.ChainBroken("leaf certificate is a CA")
        }
        for (i in 0 until anchorIndex) {
            val cert = path[i]
            if (now < cert.validFrom) {
                throw VcekChainError.ChainBroken("certificate chain[$i] is not yet valid")
            }
            if (now > cert.validUntil) {
                throw VcekChainError.ChainBroken("certificate chain[$i] has expired")
            }
        }
        // Only entries strictly between the leaf and the anchor must be signing CAs.
        for (i in 1 until anchorIndex) {
            val issuer = path[i]
            if (!issuer.isCertificateAuthority) {
                throw VcekChainError.ChainBroken("intermediate chain[$i] is not a CA")
            }
            if (!issuer.allowsCertificateSigning) {
                throw VcekChainError.ChainBroken(
                    "intermediate chain[$i] may not sign certificates",
                )
            }
        }
        // Worked example: in [leaf, ask, ark], if ark has a limit of 0, i - 1 = 1 > 0 and the
        // check throws. At i = 1 the count is always 0, so it can never fail there.
        for (i in 1..anchorIndex) {
            val pathLen = path[i].maxIntermediateCertificates ?: continue
            // certs strictly between this CA and the leaf = i - 1
            if (i - 1 > pathLen) {
                throw VcekChainError.ChainBroken(
                    "path length constraint exceeded at chain[$i]",
                )
            }
        }
    }

    private fun verifyOne(
        subject: X509Certificate,
        issuer: X509Certificate,
        label: String,
    ) {
        try {
            subject.verifySignatureBy(issuer)
        } catch (error: VcekCertificateError) {
            throw VcekChainError.ChainBroken(
                "signature verification failed for $label: ${error.message}",
                error,
            )
        }
    }

    /**
     * Map the productName of the leaf VCEK (the part before `-`, e.g. `Milan`
     * for `Milan-B1`) onto our [CpuFamily] enum. Anything we don't recognise
     * is an error.
     */
    private fun inferFamily(productName: String): CpuFamily {
        // With no '-', substringBefore returns the whole string, so "Genoa" maps directly and
        // "Bergamo-A0" maps to GENOA.
        val base = productName.substringBefore('-').trim()
        return when (base) {
            "Milan" -> CpuFamily.MILAN
            "Genoa", "Siena", "Bergamo" -> CpuFamily.GENOA
            "Turin" -> CpuFamily.TURIN
            else -> throw VcekChainError.UnexpectedProduct(productName)
        }
    }

    /**
     * Only MalformedExtension is converted; any other VcekCertificateError passes through
     * unchanged.
     */
    private inline fun <T> readVcek(what: String, block: () -> T): T = try {
        block()
    } catch (error: VcekCertificateError.MalformedExtension) {
        throw VcekChainError.InvalidExtensionValue(
            "failed to decode $what: ${error.message}",
            error,
        )
    }
}
