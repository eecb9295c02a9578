package tech.galrotix.routex.models

/**
 * Base class for every error this client can surface.
 *
 * 1. A typed body variant (the server returned a known `RoutexError` in its
 *    JSON body). These have dedicated subclasses such as
 *    [PeriodOutOfBounds], [Unauthorized], [InterruptError], etc.
 * 2. A `404 Not Found` with no recognised body — mapped to [NotFound].
 * 3. A non-2xx HTTP status with an unrecognized body — mapped to
 *    [HttpResponse] so the caller still gets the status code + raw payload.
 */
sealed class RoutexError : RuntimeException() {
    /**
     * Abstract so each subclass supplies its own value. Canceled, InterruptError and NotFound
     * return null, the typed variants their user message, and HttpResponse "HTTP status: text".
     */
    abstract override val message: String?
}
