/*
 * Holds a serializable accounts request: connection data and the list of requested account fields
 * are required, while session and filter default to null; each value is encoded by its own custom
 * serializer.
 */
package tech.galrotix.routex.models

import kotlinx.serialization.Serializable

@Serializable
data class NonInteractiveAccountsRequest(
    @Serializable(with = ConnectionDataSerializer::class)
    val connectionData: ConnectionData,
    @Serializable(with = SessionSerializer::class)
    val session: Session? = null,
    val fields: List<@Serializable(with = AccountFieldSerializer::class) AccountField<*>>,
    @Serializable(with = AccountFilterSerializer::class)
    val filter: AccountFilter? = null,
)
