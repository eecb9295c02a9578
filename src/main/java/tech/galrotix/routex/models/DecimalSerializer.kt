/*
 * Encodes BigDecimal values as string primitives rather than as numbers.
 */
package tech.galrotix.routex.models

import com.ionspin.kotlin.bignum.decimal.BigDecimal
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object DecimalSerializer : KSerializer<BigDecimal> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("tech.galrotix.routex.models.Decimal", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: BigDecimal) {
        // toPlainString writes the value without exponent notation, so 1.5E+3 is written as 1500.
        encoder.encodeString(value.toPlainString())
    }

    /**
     * Parsing goes to parseScaledDecimal, which decides what input is accepted and what scale
     * results.
     */
    override fun deserialize(decoder: Decoder): BigDecimal = decoder.decodeString().parseScaledDecimal()
}
