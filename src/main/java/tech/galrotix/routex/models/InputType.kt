package tech.galrotix.routex.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Describes the expected type of user provided input.
 */
@Serializable
public enum class InputType {
    /** Date input. */
    @SerialName("Date")
    DATE,

    /** Email address input. */
    @SerialName("Email")
    EMAIL,

    /** Numeric input. */
    @SerialName("Number")
    NUMBER,

    /** Phone number input. */
    @SerialName("Phone")
    PHONE,

    /** Plain text input. */
    @SerialName("Text")
    TEXT,
}
