/*
 * Serializable generic wrapper that carries a result, with session and connection data optional
 * and null by default.
 */
package tech.galrotix.routex.models

import kotlinx.serialization.Serializable

@Serializable
public data class NonInteractiveResponse<T>(
    public val result: T,
    public val session: Session? = null,
    public val connectionData: ConnectionData? = null,
)
