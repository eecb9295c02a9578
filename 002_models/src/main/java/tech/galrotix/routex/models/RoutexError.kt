package tech.galrotix.routex.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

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
     * Abstract so each subclass supplies its own value. Canceled and InterruptError return null,
     * while NotFound and HttpResponse use fixed text.
     */
    abstract override val message: String?
}

// -----------------------------------------------------------------------------
// Typed body variants
// -----------------------------------------------------------------------------

@Serializable
data class PeriodOutOfBounds(
    @SerialName("start_date") val startDate: String,
    @SerialName("end_date") val endDate: String,
    override val message: String,
) : RoutexError()

@Serializable
data object Canceled : RoutexError() {
    /**
     * Carries no fields, so message is always null.
     */
    override val message: String? get() = null
}

@Serializable
data class UnexpectedError(
    @SerialName("backtrace") val backtrace: String? = null,
    override val message: String,
) : RoutexError()

@Serializable
data class UnexpectedValue(
    @SerialName("backtrace") val backtrace: String? = null,
    override val message: String,
) : RoutexError()

@Serializable
data class AccessExceeded(
    @SerialName("time") val time: String? = null,
    override val message: String,
) : RoutexError()

@Serializable
data class ProviderError(
    @SerialName("code") val code: String? = null,
    override val message: String,
) : RoutexError()

@Serializable
data class Unauthorized(
    override val message: String,
) : RoutexError()

@Serializable
data class UnsupportedProduct(
    @SerialName("value") val value: String,
    @SerialName("supported") val supported: List<String>,
    override val message: String,
) : RoutexError()

@Serializable
data class ServiceBlocked(
    @SerialName("value") val value: String,
    override val message: String,
) : RoutexError()

@Serializable
data class InvalidCredentials(
    override val message: String,
) : RoutexError()

@Serializable
data object InterruptError : RoutexError() {
    override val message: String? get() = null
}

/**
 * The SerialName only restates the default key. Every typed variant reads its message from a
 * "message" key in the JSON payload.
 */
@Serializable
data class PaymentFailed(
    @SerialName("status") val status: tech.galrotix.routex.models.PaymentStatus,
    @SerialName("message") override val message: String,
) : RoutexError()

/**
 * The "IO" payload is kept as raw JSON and never decoded into a type.
 */
@Serializable
data class TicketError(
    @SerialName("IO") val ioPayload: JsonElement,
    override val message: String,
) : RoutexError()

// -----------------------------------------------------------------------------
// Non-typed failures
// -----------------------------------------------------------------------------

/** HTTP 404 without a recognisable body. */
data object NotFound : RoutexError() {
    /**
     * This class is not serializable. It is only produced by RoutexErrorDispatcher for a 404 whose
     * body matched no known variant.
     */
    override val message: String = "Not Found"
}

/** Non-2xx response whose body did not parse into a known [RoutexError] variant. */
class HttpResponse(
    val status: Int,
    val backtrace: String,
) : RoutexError() {
    /**
     * Not a data class, so equality is by identity. The raw body is kept in backtrace.
     */
    override val message: String = "HTTP $status"
}
