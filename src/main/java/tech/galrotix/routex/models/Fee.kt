/*
 * Serializable fee amount with optional kind and BIC, constructed and copied only within this
 * module.
 */
package tech.galrotix.routex.models

import kotlinx.serialization.Serializable

@Serializable
@ConsistentCopyVisibility
data class Fee internal constructor(
    val amount: Amount,
    val kind: String? = null,
    val bic: String? = null,
)
