/*
 * Sealed debtor account reference type whose JSON form goes through a custom serializer.
 */
package tech.galrotix.routex.models

import kotlinx.serialization.Serializable

@Serializable(with = DebtorAccountReferenceSerializer::class)
sealed interface DebtorAccountReference {
    val currency: String?
}
