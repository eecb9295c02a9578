/*
 * Maps LaunchMeasurement to and from JSON as a single base64 string. Serialization writes the V1
 * bytes as that string. Deserialization reads a raw JSON element, accepts only a string primitive
 * and always yields V1. Non-JSON formats are rejected in both directions.
 */
package tech.galrotix.routex.settlement

import kotlin.io.encoding.Base64
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonPrimitive

public object LaunchMeasurementSerializer : KSerializer<LaunchMeasurement> {

    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("tech.galrotix.routex.settlement.LaunchMeasurement")

    override fun serialize(encoder: Encoder, value: LaunchMeasurement) {
        // Writing a raw JsonPrimitive needs a JsonEncoder, so any other encoder throws.
        val jsonEncoder = encoder as? JsonEncoder ?: throw SerializationException("LaunchMeasurement only supports JSON")
        when (value) {
            is LaunchMeasurement.V1 -> {
                jsonEncoder.encodeJsonElement(JsonPrimitive(Base64.encode(value.bytes)))
            }
        }
    }

    override fun deserialize(decoder: Decoder): LaunchMeasurement {
        val jsonDecoder = decoder as? JsonDecoder ?: throw SerializationException("LaunchMeasurement only supports JSON")
        val element = jsonDecoder.decodeJsonElement()
        // isString rules out numbers, booleans and null, which are also JsonPrimitive; objects and
        // arrays fall through as well, to the error naming the element's class.
        if (element is JsonPrimitive && element.isString) {
            return LaunchMeasurement.V1(Base64.decode(element.content))
        }
        throw SerializationException("unsupported LaunchMeasurement wire shape: ${element::class.simpleName}")
    }
}
