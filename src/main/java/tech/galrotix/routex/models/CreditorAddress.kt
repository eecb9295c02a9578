/*
 * Holds a creditor's town name and country for serialization.
 */
package tech.galrotix.routex.models

import kotlinx.serialization.Serializable

@Serializable
data class CreditorAddress(val townName: String, val country: String)
