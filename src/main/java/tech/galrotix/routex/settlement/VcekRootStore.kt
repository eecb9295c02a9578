/*
 * Chooses the VCEK trust anchors: the built-in AMD set, or caller-supplied anchor PEM.
 */
package tech.galrotix.routex.settlement

/**
 * VCEK root anchors - the chain's trust anchor.
 */
public sealed class VcekRootStore {
    public object Amd : VcekRootStore()

    public class Pem(
        public val anchorPem: String,
        public val intermediatePem: String? = null,
    ) : VcekRootStore()
}
