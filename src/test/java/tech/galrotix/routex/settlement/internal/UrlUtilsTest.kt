/*
 * Checks joinUrl. A relative path lands under the base path whether or not either side carries the
 * joining slash. An absolute URL replaces the base entirely.
 */
package tech.galrotix.routex.settlement.internal

import io.ktor.http.Url
import kotlin.test.Test
import kotlin.test.assertEquals

class UrlUtilsTest {
    @Test
    fun `joinUrl appends path segments with or without a trailing slash and keeps absolute URLs`() {
        assertEquals("http://h:1/x/accounts/service", Url("http://h:1/x").joinUrl("accounts/service").toString())
        assertEquals("http://h:1/x/accounts/service", Url("http://h:1/x/").joinUrl("/accounts/service").toString())
        assertEquals("https://other/y", Url("http://h:1/x").joinUrl("https://other/y").toString())
    }
}
