/*
 * Holds one connection's details for kotlinx.serialization. When decoding, the fields defaulting
 * to null may be missing from the input, while the rest are required.
 */
package tech.galrotix.routex.models

import kotlinx.serialization.Serializable

@Serializable
public data class ConnectionInfo(
    val id: ConnectionId,
    val countries: List<String>,
    val displayName: String,
    val credentials: CredentialsModel,
    val userId: String? = null,
    val password: String? = null,
    val advice: String? = null,
    val logoId: String,
    val bics: List<String>? = null,
    val bankCodes: List<String>? = null,
)
