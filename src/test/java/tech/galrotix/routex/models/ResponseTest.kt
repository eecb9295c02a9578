/*
 * Tests decodeResponse and encodeResponse on the Response envelope: a JSON object with exactly one
 * key, which names the variant. A Result holds a three-element array whose first element is a JWT.
 * Its data claim is read only when productData is accessed, so a bad token passes decoding and
 * fails later. The jwt helper builds tokens with a fixed header, a chosen payload and a literal
 * signature part.
 */
package tech.galrotix.routex.models

import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.serializer

@OptIn(InternalRoutexApi::class)
class ResponseTest {
    /**
     * The payload is base64url without padding, and the parts are joined with dots into
     * header.payload.sig.
     */
    private fun jwt(payload: String) = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.encodeToByteArray()) + ".sig"

    /**
     * Comparing parsed JSON trees means key order and whitespace do not count as differences.
     */
    private fun roundTrip(text: String): Response<String> {
        val response = decodeResponse(text, String.serializer())
        assertEquals(routexJson.parseToJsonElement(text), routexJson.parseToJsonElement(encodeResponse(response)))
        return response
    }

    @Test
    fun `each variant decodes and encodes back to the same JSON`() {
        // The second array element, "AQID", decodes to the session bytes 1, 2, 3, and the third
        // element is null.
        val result = assertIs<Response.Result<String>>(roundTrip("""{"Result":["${jwt("""{"data":"hi"}""")}","AQID",null]}"""))
        assertEquals("hi", result.productData)
        assertContentEquals(byteArrayOf(1, 2, 3), result.session?.bytes)
        val dialog = roundTrip("""{"Dialog":{"message":"m","input":{"Field":{"type":"Text","secrecyLevel":"Password","context":"AQ=="}}}}""")
        assertIs<DialogInput.Field>(assertIs<Response.Dialog<String>>(dialog).dialog.input)
        assertEquals("u", assertIs<Response.Redirect<String>>(roundTrip("""{"Redirect":{"url":"u","context":"AQ=="}}""")).redirect.url)
        assertIs<Response.RedirectHandle<String>>(roundTrip("""{"RedirectHandle":{"handle":"h","context":"AQ=="}}"""))
    }

    @Test
    fun `envelopes of another shape are refused`() {
        // Each text is refused: not JSON, an array, an empty object, two keys, an unknown key, a
        // two-element Result, and a token that is not a string.
        for (text in listOf("not json", "[]", "{}", """{"Dialog":{},"Redirect":{}}""", """{"Other":1}""", """{"Result":["a.b",null]}""", """{"Result":[1,null,null]}""")) {
            assertFailsWith<SerializationException>(text) { decodeResponse(text, String.serializer()) }
        }
    }

    @Test
    fun `a result whose JWT or data claim cannot be decoded fails when the data is read`() {
        // Decoding accepts each token. Reading productData fails on a single segment, a payload
        // that is not base64, a payload that is not an object, a payload with no data claim, and a
        // data claim of the wrong type.
        for (token in listOf("one-segment", "e30.@@@", jwt("[1]"), jwt("""{"other":1}"""), jwt("""{"data":5}"""))) {
            val result = assertIs<Response.Result<String>>(decodeResponse("""{"Result":["$token",null,null]}""", String.serializer()))
            assertFailsWith<AuthenticatedDecodeError>(token) { result.productData }
        }
    }

    @Test
    fun `results are equal by their JWT and print no token`() {
        val token = jwt("""{"data":"x"}""")
        val a = decodeResponse("""{"Result":["$token",null,null]}""", String.serializer())
        // Two Results with the same token are equal, and toString leaves the token out.
        assertEquals(a, decodeResponse("""{"Result":["$token",null,null]}""", String.serializer()))
        assertEquals(false, a.toString().contains(token))
    }
}
