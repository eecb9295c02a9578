/*
 * Serializable singleton RoutexError for cancellation; its message is always null and toString
 * returns "Canceled".
 */
package tech.galrotix.routex.models

import kotlinx.serialization.Serializable

/** Cancellation error; carries no message. */
@Serializable
public data object Canceled : RoutexError() {
    override val message: String?
        get() = null

    override fun toString(): String = "Canceled"
}
