package tech.galrotix.routex.settlement

import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import tech.galrotix.routex.models.routexJson

/**
 * One signed system-version entry.
 *
 * The signed payload is
 * `kind || decimal(generation) || createdAt || ref || measurementBytes`
 * — no separators; a trailing "Z" in `createdAt` is rewritten to "+00:00" first.
 * Checked by [SystemVersion.verify].
 */
@Serializable
@ConsistentCopyVisibility
public data class SystemVersionEntry internal constructor(
    public val kind: String,
    public val generation: Long,

    /**
     * Raw `createdAt` ISO-8601 string as it appeared on the wire; the signed
     * message is built from it.
     */
    @SerialName("createdAt") internal val rawCreatedAt: String,

    public val ref: String,
    public val launchMeasurement: LaunchMeasurement,
    public val signature: SystemVersionSignature,
) {
    /** Parsed `createdAt`. */
    @OptIn(ExperimentalTime::class)
    public val createdAt: Instant
        get() = Instant.parse(rawCreatedAt)

    /** Re-emit this entry as a JSON string. */
    public fun toJson(): String = routexJson.encodeToString(this)
}
