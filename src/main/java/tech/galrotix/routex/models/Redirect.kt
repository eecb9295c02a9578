/*
 * Serializable redirect URL with its confirmation context; only this module can construct or copy
 * one.
 */
package tech.galrotix.routex.models

import kotlinx.serialization.Serializable

@ConsistentCopyVisibility
@Serializable
data class Redirect internal constructor(
    val url: String,
    val context: ConfirmationContext
)
