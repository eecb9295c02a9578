/*
 * Serializable RoutexError whose message is the required error string, so its message type is
 * non-null.
 */
package tech.galrotix.routex.models

import kotlinx.serialization.Serializable

@ConsistentCopyVisibility
@Serializable
data class UnexpectedValue internal constructor(val error: String): RoutexError() {
    override val message: String
        get() = error
}
