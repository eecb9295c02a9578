/*
 * Two connection types, encoded and decoded by their SerialName strings rather than their constant
 * names.
 */
package tech.galrotix.routex.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class ConnectionType {
    @SerialName("Production") PRODUCTION,
    @SerialName("Sandboxes") SANDBOXES
}
