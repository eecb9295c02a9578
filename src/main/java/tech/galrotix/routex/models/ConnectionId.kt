/*
 * Wraps a Uuid; the string constructor and parse strip the prefix and toString adds it back, so
 * the text form round-trips.
 */
package tech.galrotix.routex.models

import kotlin.jvm.JvmStatic
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

/**
 * Typed identifier for a connection (string form `"connection-<uuid>"`).
 */
@OptIn(ExperimentalUuidApi::class)
@Serializable(with = ConnectionIdSerializer::class)
public data class ConnectionId(
    public val uuid: Uuid,
) {
    /**
     * A bare UUID parses too, because removePrefix leaves a string without the prefix unchanged;
     * Uuid.parse throws IllegalArgumentException on invalid text.
     */
    public constructor(value: String) : this(Uuid.parse(value.removePrefix(PREFIX)))

    override fun toString(): String = "$PREFIX$uuid"

    public companion object {
        public const val PREFIX = "connection-"

        @JvmStatic
        public fun parse(value: String): ConnectionId = ConnectionId(value)
    }
}
