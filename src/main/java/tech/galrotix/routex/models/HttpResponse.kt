/*
 * Error carrying an HTTP status and body text, with a message such as "HTTP 404: text".
 */
package tech.galrotix.routex.models

@ConsistentCopyVisibility
data class HttpResponse internal constructor(val status: Int, val text: String) : RoutexError() {
    override val message: String
        get() = "HTTP $status: $text"
}
