package tech.galrotix.routex.models

import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

/**
 * Internal constructor plus ConsistentCopyVisibility keeps copy() internal, so only this module
 * builds results.
 */
@Serializable
/**
 * Result envelope returned by the balances query.
 * @property data Parsed balances for the requested accounts.
 */
@ConsistentCopyVisibility
data class BalancesResult internal constructor(
    override val data: Balances,
    override val ticketId: Uuid,
    override val timestamp: Instant,
) : RoutexResult<Balances>
