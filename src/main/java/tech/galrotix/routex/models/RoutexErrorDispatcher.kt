package tech.galrotix.routex.models

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Turns an HTTP response into a typed [RoutexError]:
 *
 * 1. Try to parse the body as a one-key object and match on the
 *    variant name.
 * 2. If parsing failed (or unknown variant) and the status is 404, return
 *    [NotFound].
 * 3. Otherwise, fall back to [HttpResponse] with the raw status and body.
 */
internal object RoutexErrorDispatcher {

    /**
     * Never throws for bad input. The status is not checked, so a 2xx passed in still yields an
     * error.
     */
    fun dispatch(httpStatus: Int, body: String): RoutexError {
        val parsed = try {
            // An empty body and malformed JSON both become null and fall through to the
            // status-based fallback.
            if (body.isEmpty()) null else routexJson.parseToJsonElement(body)
        } catch (_: SerializationException) {
            null
        } catch (_: IllegalArgumentException) {
            null
        }

        if (parsed is JsonObject && parsed.size == 1) {
            val (variantName, value) = parsed.entries.first()
            // runCatching also swallows payload errors, such as missing required fields. A known
            // variant with a bad payload is therefore treated like an unknown one.
            val typed = runCatching { decodeVariant(variantName, value) }.getOrNull()
            if (typed != null) return typed
        }

        // A typed body takes precedence, so a 404 with a recognised body is never NotFound.
        return if (httpStatus == 404) {
            NotFound
        } else {
            HttpResponse(status = httpStatus, text = body)
        }
    }

    private fun decodeVariant(variant: String, payload: JsonElement): RoutexError? {
        val serializer = when (variant) {
            "PeriodOutOfBounds" -> PeriodOutOfBounds.serializer()
            "Canceled" -> Canceled.serializer()
            "UnexpectedError" -> UnexpectedError.serializer()
            "UnexpectedValue" -> UnexpectedValue.serializer()
            "AccessExceeded" -> AccessExceeded.serializer()
            "ProviderError" -> ProviderError.serializer()
            "Unauthorized" -> Unauthorized.serializer()
            "UnsupportedProduct" -> UnsupportedProduct.serializer()
            "ServiceBlocked" -> ServiceBlocked.serializer()
            "InvalidCredentials" -> InvalidCredentials.serializer()
            "InterruptError" -> InterruptError.serializer()
            "PaymentFailed" -> PaymentFailed.serializer()
            "TicketError" -> TicketError.serializer()
            else -> return null
        }
        return routexJson.decodeFromJsonElement(serializer, payload)
    }
}
