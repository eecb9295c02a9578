/*
 * Singleton RoutexError variant whose message getter always returns null.
 */
package tech.galrotix.routex.models

public data object NotFound : RoutexError() {
    override val message: String?
        get() = null
}
