package tech.galrotix.routex.models

import kotlinx.serialization.Serializable

/**
 * The credentials are invalid.
 */
@Serializable
@ConsistentCopyVisibility
public data class InvalidCredentials internal constructor(
    /** An optional user-facing error message. */
    val userMessage: String? = null,
) : RoutexError() {
    /**
     * Mirrors userMessage, so it is null when none was given.
     */
    override val message: String? get() = userMessage
}
