/*
 * Models the three kinds of input a dialog can request: a confirmation, a pick from listed
 * options, or a typed field whose length may be bounded; DialogInputSerializer handles encoding
 * for the whole hierarchy.
 */
package tech.galrotix.routex.models

import kotlinx.serialization.Serializable

@Serializable(with = DialogInputSerializer::class)
sealed class DialogInput {
    @Serializable
    data class Confirmation internal constructor(
        val context: ConfirmationContext,
        val pollingDelaySecs: UInt? = null,
    ) : DialogInput()

    @Serializable
    data class Selection internal constructor(val options: List<DialogOption>, val context: InputContext) : DialogInput()

    @Serializable
    data class Field internal constructor(
        val type: InputType,
        val secrecyLevel: SecrecyLevel,
        val minLength: UInt? = null,
        val maxLength: UInt? = null,
        val context: InputContext,
    ) : DialogInput()
}
