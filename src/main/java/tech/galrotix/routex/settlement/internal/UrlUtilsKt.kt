/*
 * Joins a base URL and a request path, or passes full http and https URLs through unchanged.
 */
@file:JvmName("UrlUtilsKt")

package tech.galrotix.routex.settlement.internal

import io.ktor.http.URLBuilder
import io.ktor.http.Url
import io.ktor.http.appendEncodedPathSegments
import io.ktor.http.takeFrom

/**
 * Resolve [path] against this base URL. Absolute `http://` and `https://` targets are
 * used verbatim; anything else is appended to the base as path segments.
 */
internal fun Url.joinUrl(
    path: String,
): Url =
    when {
        // In the else branch, leading slashes are trimmed before splitting, so "/a/b" and "a/b"
        // both append segments a and b, taken as already encoded.
        path.startsWith("http://") || path.startsWith("https://") -> Url(path)
        else ->
            URLBuilder()
                .takeFrom(this@joinUrl)
                .appendEncodedPathSegments(path.trimStart('/').split('/'))
                .build()
    }
