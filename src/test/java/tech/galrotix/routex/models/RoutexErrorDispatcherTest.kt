/*
 * Tests RoutexErrorDispatcher.dispatch, which turns an HTTP status and an error body into an error
 * value to throw.
 */
package tech.galrotix.routex.models

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class RoutexErrorDispatcherTest {
    @Test
    fun `a one-key body of a known variant gives that typed error, whatever the status`() {
        // The body's single key picks the type whatever the status is: 401, 404, 422 and 400 each
        // give the variant their body names.
        assertEquals("wrong PIN", assertIs<InvalidCredentials>(RoutexErrorDispatcher.dispatch(401, """{"InvalidCredentials":{"userMessage":"wrong PIN"}}""")).message)
        assertEquals(TicketErrorCode.MISMATCH, assertIs<TicketError>(RoutexErrorDispatcher.dispatch(404, """{"TicketError":{"error":"e","code":"Mismatch"}}""")).code)
        assertEquals(PaymentErrorCode.INSUFFICIENT_FUNDS, assertIs<PaymentFailed>(RoutexErrorDispatcher.dispatch(422, """{"PaymentFailed":{"code":"InsufficientFunds"}}""")).code)
        assertIs<Canceled>(RoutexErrorDispatcher.dispatch(400, """{"Canceled":{}}"""))
    }

    @Test
    fun `other bodies give NotFound for 404 and HttpResponse otherwise`() {
        // A 404 whose body names no variant gives the NotFound object.
        assertEquals(NotFound, RoutexErrorDispatcher.dispatch(404, ""))
        val other = assertIs<HttpResponse>(RoutexErrorDispatcher.dispatch(500, "oops"))
        // The fallback message is "HTTP", the status, a colon, and the raw body.
        assertEquals("HTTP 500: oops", other.message)
        // A known key without the fields its variant needs is not typed, so it falls back to
        // HttpResponse, which is equal by status and body.
        assertEquals(HttpResponse(400, """{"TicketError":{}}"""), RoutexErrorDispatcher.dispatch(400, """{"TicketError":{}}"""))
    }
}
