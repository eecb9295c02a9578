package tech.galrotix.routex.settlement

import kotlinx.serialization.Serializable

/**
 * Settlement response envelope.
 *
 * The property names are used as-is as the wire names, so no `@SerialName`
 * mapping is needed.
 */
@Serializable
data class SettlementResponse(
    val attestationReport: String,
    val vcek: String,
    val chachaBox: String,
    val systemVersion: SystemVersionEntry,
)
