/*
 * Serializable error whose message is the optional user text passed to its module-internal
 * constructor, or null when none was given.
 */
package tech.galrotix.routex.models

import kotlinx.serialization.Serializable

@ConsistentCopyVisibility
@Serializable
data class AccessExceeded internal constructor(val userMessage: String? = null) : RoutexError() {
    override val message: String?
        get() = userMessage
}
