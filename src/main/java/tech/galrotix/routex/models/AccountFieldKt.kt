@file:JvmName("AccountFieldKt")

package tech.galrotix.routex.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/** Shared body for the nullable-[String] leaves — wraps `null` as JSON `null` rather than a JSON string. */
internal fun AccountField<String?>.nullableEq(value: String?): AccountFilter =
    AccountFilter.Eq(this, value?.let { JsonPrimitive(it) } ?: JsonNull)

/**
 * Same null handling as nullableEq: null becomes JsonNull, never the text "null". Only the NotEq
 * variant differs.
 */
internal fun AccountField<String?>.nullableNotEq(value: String?): AccountFilter =
    AccountFilter.NotEq(this, value?.let { JsonPrimitive(it) } ?: JsonNull)

/** Encodes an enum value to its server wire spelling via [routexJson], or JSON `null` for
 *  `null`. Centralizes the `routexJson.encodeToJsonElement` pattern the enum fields share. */
internal fun <T : Any> T?.encodeEnum(serializer: KSerializer<T>): JsonElement =
    this?.let { routexJson.encodeToJsonElement(serializer, it) } ?: JsonNull
