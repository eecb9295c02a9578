/*
 * Serializable redirect handle string with its confirmation context; only this module can
 * construct or copy one.
 */
package tech.galrotix.routex.models

import kotlinx.serialization.Serializable

@ConsistentCopyVisibility
@Serializable
data class RedirectHandle internal constructor(
    val handle: String,
    val context: ConfirmationContext
)
