package tech.galrotix.routex.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

/**
 * Envelope for a Routex response.
 *
 * Wire shape is a JSON object with exactly one key naming the variant:
 *
 * - `{"Result": [<jwt>, <session>, <connectionData>]}` — all three slots are
 *   always present, but the last two can be JSON `null`.
 * - `{"Redirect":       <Redirect>}`
 * - `{"RedirectHandle": <RedirectHandle>}`
 * - `{"Dialog":         <Dialog>}`
 *
 * [T] is the product claim type carried inside the [Authenticated] token for the
 * `Result` variant. The other three variants do not exercise it.
 */
sealed class Response<out T : Any> {

    /**
     * Successful product data plus the authentication envelope.
     *
     * Deserializes the three-element JSON array `[jwt, session?, connectionData?]`:
     * - slot 0 → raw JWT string (its data claim is decoded on demand, see [productData])
     * - slot 1 → [Session] or `null`
     * - slot 2 → [ConnectionData] or `null`
     */
    data class Result<out T : Any>(
        /** Claim-typed JWT envelope. Access the decoded product data via [productData]. */
        val authenticated: Authenticated<T>,
        /** Active session, or `null`. */
        val session: Session? = null,
        /** Connection status, or `null`. */
        val connectionData: ConnectionData? = null,
    ) : Response<T>() {
        /** Product data decoded from the JWT `data` claim. */
        val productData: T get() = authenticated.decodeUnverified()

        // Results are compared by their JWT rather than the decoded data.
        override fun equals(other: Any?): Boolean {
            // The type argument is erased at runtime, so only these fields decide equality.
            return other is Result<*>
                    && authenticated.jwt == other.authenticated.jwt
                    && session == other.session
                    && connectionData == other.connectionData
        }

        override fun hashCode(): Int {
            // Hashes the same fields that equals compares, so equal Results share a hash code.
            var result = authenticated.jwt.hashCode()
            result = 31 * result + (session?.hashCode() ?: 0)
            result = 31 * result + (connectionData?.hashCode() ?: 0)
            return result
        }

        // Only the JWT length is shown so the token never ends up in logs.
        override fun toString(): String {
            return "Response.Result(jwt=<${authenticated.jwt.length} chars>, session=$session, connectionData=$connectionData)"
        }
    }

    /**
     * Fully qualified because these nested classes shadow the model types of the same names.
     */

    /** The user must be redirected to complete the flow. */
    data class Redirect<out T : Any>(val redirect: tech.galrotix.routex.models.Redirect) : Response<T>()

    /** Handle to be passed to the next call. */
    data class RedirectHandle<out T : Any>(val redirectHandle: tech.galrotix.routex.models.RedirectHandle) : Response<T>()

    /** Interactive dialog that must be resolved by the user. */
    data class Dialog<out T : Any>(val dialog: tech.galrotix.routex.models.Dialog) : Response<T>()
}

/**
 * Accepts any JSON text and returns one of the four variants, throwing SerializationException for
 * anything that doesn't match the envelope.
 */
@InternalRoutexApi
fun <T : Any> decodeResponse(text: String, dataSerializer: KSerializer<T>): Response<T> {
    // Malformed JSON can raise SerializationException or IllegalArgumentException. Both are
    // rewrapped, so callers only need to catch SerializationException.
    val element = try {
        routexJson.parseToJsonElement(text)
    } catch (e: SerializationException) {
        throw SerializationException("Response is not valid JSON: ${e.message}", e)
    } catch (e: IllegalArgumentException) {
        throw SerializationException("Response is not valid JSON: ${e.message}", e)
    }
    val obj = element as? JsonObject
        ?: throw SerializationException("Expected JSON object for Response, got $element")
    // An empty object and one with extra keys are both rejected. This keeps the variant
    // unambiguous.
    if (obj.size != 1) {
        throw SerializationException("Expected one-key object for Response, got ${obj.keys}")
    }
    // first() cannot fail here, because the check above guarantees exactly one entry.
    val (variant, payload) = obj.entries.first()
    // These keys must stay identical to the ones written by encodeResponseToJsonObject, or a round
    // trip breaks.
    return when (variant) {
        "Result" -> decodeResultVariant(payload, dataSerializer)
        "Redirect" -> Response.Redirect(routexJson.decodeFromJsonElement(Redirect.serializer(), payload))
        "RedirectHandle" -> Response.RedirectHandle(routexJson.decodeFromJsonElement(RedirectHandle.serializer(), payload))
        "Dialog" -> Response.Dialog(routexJson.decodeFromJsonElement(Dialog.serializer(), payload))
        else -> throw SerializationException("Unknown Response variant: $variant")
    }
}

@InternalRoutexApi
fun <T : Any> encodeResponse(value: Response<T>): String =
    routexJson.encodeToString(JsonObject.serializer(), encodeResponseToJsonObject(value))

/**
 * The when is exhaustive over the sealed class, so adding a variant forces a new branch here and a
 * matching key in decodeResponse.
 */
fun <T : Any> encodeResponseToJsonObject(value: Response<T>): JsonObject = when (value) {
    is Response.Result -> buildJsonObject {
        put("Result", buildJsonArray {
            add(JsonPrimitive(value.authenticated.jwt))
            // Missing values are written as explicit JsonNull, so the array always has three
            // slots. decodeResultVariant rejects any other length.
            add(value.session?.let { routexJson.encodeToJsonElement(SessionSerializer, it) } ?: JsonNull)
            add(value.connectionData?.let { routexJson.encodeToJsonElement(ConnectionDataSerializer, it) } ?: JsonNull)
        })
    }
    is Response.Dialog -> buildJsonObject {
        put("Dialog", routexJson.encodeToJsonElement(Dialog.serializer(), value.dialog))
    }
    is Response.Redirect -> buildJsonObject {
        put("Redirect", routexJson.encodeToJsonElement(Redirect.serializer(), value.redirect))
    }
    is Response.RedirectHandle -> buildJsonObject {
        put("RedirectHandle", routexJson.encodeToJsonElement(RedirectHandle.serializer(), value.redirectHandle))
    }
}

/**
 * Decodes the array slot by slot. Any slot that has the wrong shape throws SerializationException.
 */
private fun <T : Any> decodeResultVariant(payload: JsonElement, dataSerializer: KSerializer<T>): Response.Result<T> {
    val arr = payload as? JsonArray
        ?: throw SerializationException("Response::Result payload must be an array")
    if (arr.size != 3) {
        throw SerializationException("Response::Result tuple must have 3 elements, got ${arr.size}")
    }
    // Slot 0 must be a JSON string. A JSON null or a number here throws.
    val jwt = routexJson.decodeFromJsonElement(String.serializer(), arr[0])
    // JsonNull is checked before decoding because the session and connection serializers take
    // non-null types.
    val session = if (arr[1] is JsonNull) null
    else routexJson.decodeFromJsonElement(SessionSerializer, arr[1])
    val connectionData = if (arr[2] is JsonNull) null
    else routexJson.decodeFromJsonElement(ConnectionDataSerializer, arr[2])
    // The claim decoder is handed over as a lambda, so this function never decodes the data claim
    // itself. A bad claim does not fail here.
    return Response.Result(
        Authenticated(jwt) { decodeJwtDataClaim(it, dataSerializer) },
        session,
        connectionData,
    )
}
