/*
 * Holds the header names, media type and error threshold that RoutexClientCore uses for settle
 * headers, request headers and status handling.
 */
@file:JvmName("RoutexClientCoreKt")

package tech.galrotix.routex.settlement.internal

import tech.galrotix.routex.settlement.generated.ROUTEX_CLIENT_VERSION

internal const val MEDIA_TYPE = "application/vnd.yaxi.v5"

internal const val HEADER_CLIENT_VERSION: String = "yaxi-client-version"

internal const val HEADER_TICKET_ID: String = "yaxi-ticket-id"

internal const val HEADER_TICKET: String = "yaxi-ticket"

internal const val HEADER_SESSION_ID: String = "yaxi-session-id"

internal const val HEADER_REDIRECT_URI: String = "yaxi-redirect-uri"

internal const val HEADER_TRACE_ID: String = "yaxi-trace-id"

/**
 * Statuses at or above this value drive both best-effort unsealing and error dispatch.
 */
internal const val HTTP_ERROR_BAD_REQUEST: Int = 400

internal val USER_AGENT: String = "RoutexClient/$ROUTEX_CLIENT_VERSION ($routexClientPlatform)"
