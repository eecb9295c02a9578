/*
 * Serializable RoutexError holding an optional userMessage, returned as message; the internal
 * constructor and copy limit creation to this module.
 */
package tech.galrotix.routex.models

import kotlinx.serialization.Serializable

@ConsistentCopyVisibility
@Serializable
data class Unauthorized internal constructor(val userMessage: String? = null): RoutexError() {
    override val message: String?
        get() = userMessage
}
