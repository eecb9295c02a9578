package tech.galrotix.routex.models

import kotlin.time.Instant
import kotlin.uuid.Uuid

/**
 * Common contract implemented by Routex response results.
 *
 * This interface allows generic processing of any response regardless of
 * its concrete type.
 */
interface RoutexResult<out T> {
    /**
     * The result data specific to this response type.
     */
    val data: T

    /**
     * Identifier of the ticket this result belongs to.
     */
    val ticketId: Uuid

    /**
     * Point in time attached to this result.
     */
    val timestamp: Instant
}
