/*
 * Serializable pairing of one account reference with its balances, constructible and copyable only
 * within this module.
 */
package tech.galrotix.routex.models

import kotlinx.serialization.Serializable

@ConsistentCopyVisibility
@Serializable
data class AccountBalances internal constructor(
    val account: AccountReference,
    val balances: List<Balance>,
)
