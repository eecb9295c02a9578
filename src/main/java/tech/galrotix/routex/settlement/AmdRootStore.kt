package tech.galrotix.routex.settlement

import tech.galrotix.routex.settlement.internal.X509Certificate
import tech.galrotix.routex.settlement.internal.parseX509CertificateChain

/**
 * The trust anchors behind [VcekRootStore.Amd]: AMD's ARK and ASK certificates, held as PEM text.
 *
 * AMD's certificates are AMD's published data; they cannot be had in this build and none may be
 * copied from elsewhere, so the list is left empty, as [YaxiSystemVersionKeys.DEFAULT] holds
 * placeholder keys. An empty store has no trusted issuer, so every chain is refused with
 * [VcekChainError.ChainBroken].
 */
internal object AmdRootStore {
    private val pems: List<String> = emptyList()

    val certificates: List<X509Certificate> by lazy { pems.flatMap { parseX509CertificateChain(it) } }
}
