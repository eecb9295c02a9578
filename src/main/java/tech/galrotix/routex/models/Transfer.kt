/*
 * Serializable record of an optional payment status, created only within this module.
 */
package tech.galrotix.routex.models

import kotlinx.serialization.Serializable

/**
 * Makes the generated copy method internal too, like the constructor.
 */
@ConsistentCopyVisibility
@Serializable
data class Transfer internal constructor(
    val status: PaymentStatus? = null
)
