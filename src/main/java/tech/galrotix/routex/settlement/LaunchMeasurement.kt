/*
 * Models a launch measurement as a sealed type whose V1 variant wraps raw bytes and compares by
 * content rather than by array identity.
 */
package tech.galrotix.routex.settlement

import kotlinx.serialization.Serializable

@Serializable(with = LaunchMeasurementSerializer::class)
public sealed class LaunchMeasurement {
    public class V1(public val bytes: ByteArray) : LaunchMeasurement() {
        override fun equals(other: Any?): Boolean = other is V1 && bytes.contentEquals(other.bytes)
        override fun hashCode(): Int = bytes.contentHashCode()
    }

}
