/*
 * Reads the `data` claim from a JWT payload without checking its signature: split on dots, decode
 * the second segment to text, parse it as a JSON object, then decode `data` with the caller's
 * serializer. Each failure on the way, whether bad base64, a payload that is not an object, a
 * missing claim or a shape mismatch, is rethrown as AuthenticatedDecodeError with the cause
 * attached.
 */
package tech.galrotix.routex.models

import kotlin.io.encoding.Base64
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/**
 * Unknown keys inside the claim are skipped, so extra fields do not fail decoding.
 */
private val authenticatedJson = Json { ignoreUnknownKeys = true }

/**
 * Decodes the `data` claim of the JWT payload with [serializer], without verifying the signature.
 */
fun <T> decodeJwtDataClaim(jwt: String, serializer: KSerializer<T>): T {
    val segments = jwt.split(".")
    // Only header and payload are required; "a.b" passes with no signature segment.
    if (segments.size < 2) {
        throw AuthenticatedDecodeError("JWT must contain at least two segments")
    }

    val payloadText = try {
        base64UrlNoPad.decode(segments[1]).decodeToString()
    } catch (e: IllegalArgumentException) {
        throw AuthenticatedDecodeError("JWT payload is not valid base64url: ${e.message}", e)
    }

    val payload = try {
        authenticatedJson.parseToJsonElement(payloadText).jsonObject
    } catch (e: SerializationException) {
        throw AuthenticatedDecodeError("JWT payload is not a JSON object: ${e.message}", e)
    } catch (e: IllegalArgumentException) {
        // kotlinx throws IllegalArgumentException when the parsed element is not a JsonObject.
        throw AuthenticatedDecodeError("JWT payload is not a JSON object: ${e.message}", e)
    }

    val data = payload["data"] ?: throw AuthenticatedDecodeError("JWT payload missing `data` claim")

    return try {
        authenticatedJson.decodeFromJsonElement(serializer, data)
    } catch (e: SerializationException) {
        throw AuthenticatedDecodeError("JWT `data` claim does not match expected shape: ${e.message}", e)
    } catch (e: IllegalArgumentException) {
        throw AuthenticatedDecodeError("JWT `data` claim does not match expected shape: ${e.message}", e)
    }
}
