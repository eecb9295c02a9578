/*
 * The transport used when the caller names none: Ktor's HttpClient on the CIO engine, following no
 * redirects and turning no status into an exception.
 */
package tech.galrotix.routex.transport

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.readRawBytes
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.content.ByteArrayContent
import kotlin.coroutines.cancellation.CancellationException
import io.ktor.http.HttpMethod as KtorHttpMethod

/**
 * Each call builds its own HttpClient, and with it its own connection pool, so callers who share
 * one returned transport also share that client.
 */
public fun defaultHttpTransport(): HttpTransport = KtorHttpTransport(
    HttpClient(CIO) {
        // A 3xx answer is returned as it is, so its status and Location header reach the caller
        // unchanged.
        followRedirects = false
        // With expectSuccess off, Ktor raises nothing for 4xx or 5xx statuses, so those answers
        // are returned like any other.
        expectSuccess = false
    },
)

private class KtorHttpTransport(private val client: HttpClient) : HttpTransport {
    override suspend fun execute(request: HttpRequest): HttpResponse {
        val response = try {
            client.request(request.url) {
                // The when covers both HttpMethod entries, so a new entry will not compile until
                // it is mapped here.
                method = when (request.method) {
                    HttpMethod.GET -> KtorHttpMethod.Get
                    HttpMethod.POST -> KtorHttpMethod.Post
                }
                // Ktor sets Content-Type from the body, so it is not copied as a plain header.
                request.headers.forEach { name, values ->
                    if (!name.equals(HttpHeaders.ContentType, ignoreCase = true)) headers.appendAll(name, values)
                }
                // A null body sends no content. Otherwise a Content-Type header of
                // "application/json" becomes the body's type, and without one the body is sent as
                // application/octet-stream.
                request.body?.let { body ->
                    val type = request.headers[HttpHeaders.ContentType]?.let(ContentType::parse)
                        ?: ContentType.Application.OctetStream
                    setBody(ByteArrayContent(body, type))
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the general catch, so a cancelled coroutine is not
            // reported as an HttpError.
            throw e
        } catch (e: Exception) {
            // Every other failure, such as a refused connection or a Content-Type value that
            // ContentType.parse rejects, becomes an HttpError that keeps the cause.
            throw HttpError("${request.method} ${request.url} failed: ${e.message}", e)
        }
        val body = try {
            // The whole body is read into memory before the response is built.
            response.readRawBytes()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw HttpError("reading the answer of ${request.method} ${request.url} failed: ${e.message}", e)
        }
        // status.value is the numeric code, for example 404 for Not Found.
        return HttpResponse(response.status.value, response.headers, body)
    }
}
