/*
 * Serializable data class pairing a key identifier with a signature value string, which toString
 * prints in full.
 */
package tech.galrotix.routex.settlement

import kotlinx.serialization.Serializable

@Serializable
public data class SystemVersionSignature(
    val keyId: String,
    val value: String,
) {
    override fun toString(): String = "SystemVersionSignature(keyId=$keyId, value=$value)"
}
