/*
 * A stateless singleton error for interruption, carrying no message.
 */
package tech.galrotix.routex.models

import kotlinx.serialization.Serializable

/**
 * The automation was interrupted.
 */
@Serializable
public data object InterruptError : RoutexError() {
    /**
     * Always null.
     */
    override val message: String? get() = null
}
