/*
 * Serializable result holding a list of accounts with its ticket id and timestamp.
 */
package tech.galrotix.routex.models

import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

/**
 * With ConsistentCopyVisibility, copy() stays internal like the constructor, so code outside the
 * module can only read instances.
 */
@Serializable
@ConsistentCopyVisibility
data class AccountsResult internal constructor(
    override val data: List<Account>,
    override val ticketId: Uuid,
    override val timestamp: Instant
) : RoutexResult<List<Account>>
