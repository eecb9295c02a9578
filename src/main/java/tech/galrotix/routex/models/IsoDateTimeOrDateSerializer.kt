/*
 * Converts IsoDateTimeOrDate values to and from a single string. On output, each variant gets its
 * own text form: an ISO date, a date-time always written with seconds, or that date-time followed
 * by "Z" for a zero offset or an ISO offset otherwise. On input, the variant is chosen by whether
 * the string has a 'T' and whether Z, + or - appears after it. Parse failures surface as
 * SerializationException.
 */
package tech.galrotix.routex.models

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.UtcOffset
import kotlinx.datetime.format.DateTimeFormat
import kotlinx.datetime.format.Padding
import kotlinx.datetime.format.char
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object IsoDateTimeOrDateSerializer : KSerializer<IsoDateTimeOrDate> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("tech.galrotix.routex.models.IsoDateTimeOrDate", PrimitiveKind.STRING)

    /**
     * The fixed pattern always prints seconds and no fraction, so 2024-05-01T08:30 is written as
     * 2024-05-01T08:30:00.
     */
    private val dateTimeFormat: DateTimeFormat<LocalDateTime> = LocalDateTime.Format {
        year(Padding.ZERO); char('-'); monthNumber(Padding.ZERO); char('-'); day(Padding.ZERO)
        char('T')
        hour(Padding.ZERO); char(':'); minute(Padding.ZERO); char(':'); second(Padding.ZERO)
    }

    private val offsetFormat = UtcOffset.Formats.ISO

    override fun serialize(encoder: Encoder, value: IsoDateTimeOrDate) {
        val str = when (value) {
            is IsoDateTimeOrDate.Date -> value.value.toString()

            is IsoDateTimeOrDate.NaiveDateTime -> dateTimeFormat.format(value.value)

            is IsoDateTimeOrDate.OffsetDateTime -> {
                // A zero offset is written as "Z" rather than "+00:00", and decodeInternal maps
                // exactly "Z" back to UtcOffset.ZERO.
                val offset = if (value.offset == UtcOffset.ZERO) "Z" else offsetFormat.format(value.offset)
                dateTimeFormat.format(value.dateTime) + offset
            }
        }
        encoder.encodeString(str)
    }

    override fun deserialize(decoder: Decoder): IsoDateTimeOrDate {
        val raw = decoder.decodeString()
        try {
            return decodeInternal(raw)
        } catch (e: IllegalArgumentException) {
            // Keeps the raw text in the message and the original parse error as the cause.
            throw SerializationException("Invalid IsoDateTimeOrDate value: \"$raw\"", e)
        }
    }

    private fun decodeInternal(raw: String): IsoDateTimeOrDate {
        return when {
            // No time at all → pure date
            !raw.contains('T') -> IsoDateTimeOrDate.Date(LocalDate.parse(raw))

            else -> {
                // Detect if an explicit offset (Z, + or -) appears after "T"; if none → no offset
                val tIdx = raw.indexOf('T')
                // The search starts after 'T', so the hyphens of the date part are never taken as
                // an offset sign; for "2024-05-01T08:30:00+02:00" this gives suffixIdx 8.
                val suffixIdx = raw.substring(tIdx + 1).indexOfFirst { it == 'Z' || it == '+' || it == '-' }
                val suffix = if (suffixIdx >= 0) {
                    raw.substring(tIdx + 1 + suffixIdx)
                } else {
                    null
                }
                if (suffix == null) {
                    IsoDateTimeOrDate.NaiveDateTime(LocalDateTime.parse(raw))
                } else {
                    // Offset path: strip suffix and parse separately
                    val core = raw.substring(0, tIdx + 1 + suffixIdx)
                    val local = LocalDateTime.parse(core)
                    // Only the exact string "Z" takes this branch; any other suffix, such as
                    // "+02:00", must match the ISO offset format.
                    val offset = if (suffix == "Z") {
                        UtcOffset.ZERO
                    } else {
                        offsetFormat.parse(suffix)
                    }
                    IsoDateTimeOrDate.OffsetDateTime(local, offset)
                }
            }
        }
    }
}
