/*
 * Turns a nullable String into a filter value: null becomes JsonNull, and anything else becomes a
 * JSON string.
 */
@file:JvmName("AccountFilterKt")

package tech.galrotix.routex.models

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

private fun String?.toJsonElement(): JsonElement =
    this?.let { JsonPrimitive(it) } ?: JsonNull
