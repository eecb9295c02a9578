/*
 * Carries decoded key-information fields together with the raw Int they came from.
 */
package tech.galrotix.routex.settlement

public data class KeyInfo(
    val authorKeyEn: Boolean,
    val maskChipKey: Boolean,
    val signingKey: Int,
    val signingKeyKind: SigningKeyKind,
    val raw: Int,
)
