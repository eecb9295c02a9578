/*
 * Defines the RuntimeException family for failures in sealing requests, unsealing responses and
 * reading responses; each subclass carries only a message and an optional cause.
 */
package tech.galrotix.routex.settlement

/** Errors raised while sealing requests or unsealing and reading responses. */
sealed class RoutexClientError(message: String, cause: Throwable? = null) : RuntimeException(message, cause) {
    class SealingFailed(message: String, cause: Throwable? = null) : RoutexClientError(message, cause)

    class UnsealingFailed(message: String, cause: Throwable? = null) : RoutexClientError(message, cause)

    class MalformedResponse(message: String, cause: Throwable? = null) : RoutexClientError(message, cause)
}
