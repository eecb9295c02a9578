package tech.galrotix.routex.models

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.UtcOffset
import kotlinx.serialization.Serializable

/**
 * Date/time value that is either a plain date, a naive date-time, or a date-time with a UTC offset.
 */
@Serializable(with = IsoDateTimeOrDateSerializer::class)
sealed class IsoDateTimeOrDate {
    /** A calendar date without a time component. */
    data class Date(val value: LocalDate) : IsoDateTimeOrDate()

    /** A date-time without timezone data. */
    data class NaiveDateTime(val value: LocalDateTime) : IsoDateTimeOrDate()

    /** A date-time with a UTC offset suffix such as `Z` or `+02:00`. */
    data class OffsetDateTime(val dateTime: LocalDateTime, val offset: UtcOffset) : IsoDateTimeOrDate()
}
