package tech.galrotix.routex.client

import io.ktor.http.Url

/**
 * Parsed once when the file loads; an unparsable literal fails initialization.
 */
public val DEFAULT_BASE_URL: Url = Url("https://api.openbanking.example")
