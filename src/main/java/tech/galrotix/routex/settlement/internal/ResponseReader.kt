/*
 * Turns response bytes into model objects by decoding them as UTF-8 text and parsing with the
 * shared routexJson configuration. Envelope responses go through decodeResponse, while connection
 * info arrives as plain JSON, either single or as a list. Decoding failures are rethrown as
 * RoutexClientError.MalformedResponse with the original exception as cause.
 */
package tech.galrotix.routex.settlement.internal

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import tech.galrotix.routex.models.ConnectionInfo
import tech.galrotix.routex.models.InternalRoutexApi
import tech.galrotix.routex.models.Response
import tech.galrotix.routex.models.decodeResponse
import tech.galrotix.routex.models.routexJson
import tech.galrotix.routex.settlement.RoutexClientError

/**
 * Decode a response body into `Response<T>` via the models'
 * [decodeResponse]. It is public so code in other packages can
 * reference it, but it is not the supported SDK surface (`@InternalRoutexApi`).
 */
@InternalRoutexApi
public fun <T : Any> readResponse(bodyBytes: ByteArray, dataSerializer: KSerializer<T>): Response<T> {
    // decodeToString replaces malformed UTF-8 sequences rather than throwing, so bad bytes surface
    // later as JSON errors.
    val text = bodyBytes.decodeToString()
    return try {
        decodeResponse(text, dataSerializer)
    } catch (e: SerializationException) {
        throw RoutexClientError.MalformedResponse("Failed to decode Response: ${e.message}", e)
    } catch (e: IllegalArgumentException) {
        throw RoutexClientError.MalformedResponse("Failed to decode Response: ${e.message}", e)
    }
}

/**
 * Decode plain JSON `ConnectionInfo` bodies (kotlinx direct), not
 * response envelopes. Public so code in other packages can reference them,
 * but not the supported SDK surface (`@InternalRoutexApi`).
 */
@InternalRoutexApi
public fun readConnectionInfo(bodyBytes: ByteArray): ConnectionInfo =
    try {
        // Only SerializationException is wrapped here; other exceptions propagate unchanged.
        routexJson.decodeFromString(ConnectionInfo.serializer(), bodyBytes.decodeToString())
    } catch (e: SerializationException) {
        throw RoutexClientError.MalformedResponse(
            "Failed to decode ConnectionInfo: ${e.message}",
            e,
        )
    }

/**
 * Expects a top-level JSON array; an empty array yields an empty list.
 */
@InternalRoutexApi
public fun readConnectionInfoList(bodyBytes: ByteArray): List<ConnectionInfo> =
    try {
        routexJson.decodeFromString(
            ListSerializer(ConnectionInfo.serializer()),
            bodyBytes.decodeToString(),
        )
    } catch (e: SerializationException) {
        throw RoutexClientError.MalformedResponse(
            "Failed to decode ConnectionInfo list: ${e.message}",
            e,
        )
    }
