/*
 * Serializable dialog with an optional context, message and image, plus a required input that is
 * read and written by a custom serializer.
 */
package tech.galrotix.routex.models

import kotlinx.serialization.Serializable

/**
 * Gives copy() the same internal visibility as the constructor.
 */
@ConsistentCopyVisibility
@Serializable
public data class Dialog internal constructor(
  val context: DialogContext? = null,
  val message: String? = null,
  val image: Image? = null,
  @Serializable(with = DialogInputSerializer::class)
  val input: DialogInput
)
