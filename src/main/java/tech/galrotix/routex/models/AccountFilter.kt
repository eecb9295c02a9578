/*
 * Models an account filter as an expression tree: Eq and NotEq compare one field with a raw JSON
 * value, And and Or join two subfilters, and Supports tests for a service. The JSON form comes
 * from AccountFilterSerializer.
 */
package tech.galrotix.routex.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable(with = AccountFilterSerializer::class)
sealed class AccountFilter {
    @ConsistentCopyVisibility
    data class Eq internal constructor(val field: AccountField<*>, val value: JsonElement) : AccountFilter()
    @ConsistentCopyVisibility
    data class NotEq internal constructor(val field: AccountField<*>, val value: JsonElement) : AccountFilter()
    @ConsistentCopyVisibility
    data class And internal constructor(val left: AccountFilter, val right: AccountFilter) : AccountFilter()
    @ConsistentCopyVisibility
    data class Or internal constructor(val left: AccountFilter, val right: AccountFilter) : AccountFilter()
    @ConsistentCopyVisibility
    data class Supports internal constructor(val service: SupportedService) : AccountFilter()

    infix fun and(other: AccountFilter): AccountFilter = And(this, other)
    infix fun or(other: AccountFilter): AccountFilter = Or(this, other)
}
