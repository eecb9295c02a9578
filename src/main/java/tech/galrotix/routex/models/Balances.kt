package tech.galrotix.routex.models

import kotlinx.serialization.Serializable

/**
 * Represents account balances
 */
@Serializable
data class Balances(
    val balances: List<AccountBalances>,
    val missingAccounts: List<AccountReference> = emptyList(),
)
