/*
 * The HTTP layer the client sends through: a request of method, URL, headers and body, and a
 * transport that returns the status, headers and body of every answer. Statuses of 400 and above
 * are handed back like any other, since the callers turn them into errors themselves.
 */
package tech.galrotix.routex.transport

import io.ktor.http.Headers
import io.ktor.http.Url

public enum class HttpMethod { GET, POST }

public class HttpRequest(
    public val method: HttpMethod,
    public val url: Url,
    public val headers: Headers,
    public val body: ByteArray?,
)

public class HttpResponse(
    public val status: Int,
    public val headers: Headers,
    public val body: ByteArray,
)

/** Sends one [HttpRequest]; throws [HttpError] when no answer can be had. */
public interface HttpTransport {
    @Throws(HttpError::class)
    public suspend fun execute(request: HttpRequest): HttpResponse
}

/** The request could not be sent or its answer not be read. */
public class HttpError(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
