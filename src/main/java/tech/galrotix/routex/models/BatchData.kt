/*
 * Serializable batch of transactions with an optional count, constructible only inside this
 * module.
 */
package tech.galrotix.routex.models

import kotlinx.serialization.Serializable

@Serializable
@ConsistentCopyVisibility
public data class BatchData internal constructor(
    val numberOfTransactions: UInt? = null,
    val transactions: List<BatchTransactionDetails>,
)
