/*
 * Carries a nullable transaction list with its ticket id and timestamp as a serializable
 * RoutexResult.
 */
package tech.galrotix.routex.models

import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

/**
 * The internal constructor lets only code in this module create instances.
 */
@Serializable
data class TransactionsResult internal constructor(
    override val data: List<Transaction>?,
    override val ticketId: Uuid,
    override val timestamp: Instant
) : RoutexResult<List<Transaction>?>
