package tech.galrotix.routex.models

/**
 * Marks declarations that are public only so the client's parts can reach each other; they are
 * not the supported SDK surface and may change without notice.
 */
@RequiresOptIn(message = "This is an internal Routex API and not meant for use outside the client.")
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS, AnnotationTarget.CONSTRUCTOR, AnnotationTarget.FUNCTION)
public annotation class InternalRoutexApi
