package tech.galrotix.routex.models

import kotlinx.serialization.Serializable

/**
 * The requested period is out of bounds.
 */
@Serializable
@ConsistentCopyVisibility
public data class PeriodOutOfBounds internal constructor(
    val userMessage: String? = null,
) : RoutexError() {
    /**
     * The error message is the user-facing text and is null when none was supplied.
     */
    override val message: String? get() = userMessage
}
