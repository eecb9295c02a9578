/*
 * Serializable RoutexError whose message mirrors userMessage, which is null when omitted;
 * instances are created only within the module.
 */
package tech.galrotix.routex.models

import kotlinx.serialization.Serializable

@ConsistentCopyVisibility
@Serializable
data class UnexpectedError internal constructor(val userMessage: String? = null): RoutexError() {
    override val message: String?
        get() = userMessage
}
