/*
 * Serializable choice holding a key, a label and an optional explanation, constructible only
 * within its module.
 */
package tech.galrotix.routex.models

import kotlinx.serialization.Serializable

@Serializable
@ConsistentCopyVisibility
public data class DialogOption internal constructor(
    val key: String,
    val label: String,
    val explanation: String? = null
)
