/*
 * Error with an optional blocked-service code, whose message is the optional userMessage text.
 */
package tech.galrotix.routex.models

import kotlinx.serialization.Serializable

@Serializable
data class ServiceBlocked internal constructor(
    val code: ServiceBlockedCode? = null,
    val userMessage: String? = null,
) : RoutexError() {
    override val message: String?
        get() = userMessage
}
