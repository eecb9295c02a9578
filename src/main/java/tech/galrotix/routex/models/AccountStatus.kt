/*
 * Account statuses, serialized by capitalized names such as Available rather than by the constant
 * names.
 */
package tech.galrotix.routex.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class AccountStatus { @SerialName("Available") AVAILABLE, @SerialName("Terminated") TERMINATED, @SerialName("Blocked") BLOCKED }
