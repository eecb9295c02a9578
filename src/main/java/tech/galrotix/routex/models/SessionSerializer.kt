/*
 * Maps a Session to and from one Base64 string for kotlinx.serialization. The descriptor declares
 * a primitive string kind, so formats such as JSON write the session as a plain quoted string and
 * not as an array of numbers.
 */
package tech.galrotix.routex.models

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

public object SessionSerializer : KSerializer<Session> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("tech.galrotix.routex.models.Session", PrimitiveKind.STRING)

    @OptIn(ExperimentalEncodingApi::class)
    override fun serialize(encoder: Encoder, value: Session) {
        encoder.encodeString(Base64.encode(value.bytes))
    }

    @OptIn(ExperimentalEncodingApi::class)
    override fun deserialize(decoder: Decoder): Session {
        // A string that is not valid Base64 makes decode throw, so no Session is built.
        return Session(Base64.decode(decoder.decodeString()))
    }
}
