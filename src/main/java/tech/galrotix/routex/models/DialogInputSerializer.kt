/*
 * Maps each of the three DialogInput variants to a string tag and to that variant's own
 * serializer, so ExternallyTaggedSerializer can write and read the type by variant name. When
 * encoding, variantName and encodePayload work from a value; when decoding, childSerializer works
 * from a tag.
 */
package tech.galrotix.routex.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonElement

public object DialogInputSerializer : ExternallyTaggedSerializer<DialogInput>(
    serialName = "DialogInput",
) {
  /**
   * The when has no else, so a new variant fails compilation here; names must match
   * childSerializer.
   */
  override fun variantName(value: DialogInput): String = when (value) {
    is DialogInput.Confirmation -> "Confirmation"
    is DialogInput.Selection -> "Selection"
    is DialogInput.Field -> "Field"
  }

  /**
   * Unknown tags fail decoding instead of being skipped.
   */
  override fun childSerializer(variant: String): KSerializer<out DialogInput> = when (variant) {
    "Confirmation" -> DialogInput.Confirmation.serializer()
    "Field" -> DialogInput.Field.serializer()
    "Selection" -> DialogInput.Selection.serializer()
    else -> throw SerializationException("Unknown DialogInput variant: $variant")
  }

  /**
   * Each branch passes the value with its concrete variant's serializer to routexJson, so the
   * payload is encoded as that exact type under routexJson's settings, separate from the tag given
   * by variantName.
   */
  override fun encodePayload(value: DialogInput): JsonElement = when (value) {
    is DialogInput.Confirmation -> routexJson.encodeToJsonElement(DialogInput.Confirmation.serializer(), value)
    is DialogInput.Selection -> routexJson.encodeToJsonElement(DialogInput.Selection.serializer(), value)
    is DialogInput.Field -> routexJson.encodeToJsonElement(DialogInput.Field.serializer(), value)
  }
}
