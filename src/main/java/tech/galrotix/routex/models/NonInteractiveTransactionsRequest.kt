/*
 * Serializable request that requires connection data and takes an optional session, which defaults
 * to null.
 */
package tech.galrotix.routex.models

import kotlinx.serialization.Serializable

@Serializable
public data class NonInteractiveTransactionsRequest(
    public val connectionData: ConnectionData,
    public val session: Session? = null,
)
