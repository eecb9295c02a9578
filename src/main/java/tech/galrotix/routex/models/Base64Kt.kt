package tech.galrotix.routex.models

import kotlin.io.encoding.Base64

/** URL-safe Base64 without padding; padding is optional when decoding. */
public val base64UrlNoPad: Base64 = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT_OPTIONAL)
