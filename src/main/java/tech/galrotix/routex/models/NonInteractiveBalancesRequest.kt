/*
 * Holds a serializable balances request that lists account references alongside connection data
 * and an optional session defaulting to null, each encoded by its own custom serializer.
 */
package tech.galrotix.routex.models

import kotlinx.serialization.Serializable

@Serializable
data class NonInteractiveBalancesRequest(
    @Serializable(with = ConnectionDataSerializer::class)
    val connectionData: ConnectionData,
    @Serializable(with = SessionSerializer::class)
    val session: Session? = null,
    val accounts: List<@Serializable(with = AccountReferenceSerializer::class) AccountReference>,
)
