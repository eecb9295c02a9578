/*
 * Holds a Transfer with its ticketId and timestamp as an immutable, serializable RoutexResult.
 */
package tech.galrotix.routex.models

import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

/**
 * Makes copy() internal too, so outside modules cannot create instances by copying.
 */
@ConsistentCopyVisibility
@Serializable data class TransferResult internal constructor(
    override val data: Transfer,
    override val ticketId: Uuid,
    override val timestamp: Instant,
): RoutexResult<Transfer>
