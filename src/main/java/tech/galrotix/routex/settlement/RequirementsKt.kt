/*
 * Single-bit masks for MIT vector positions 0, 1, 2, 4 and 5, which Requirements combines into its
 * minMitVector floors.
 */
@file:JvmName("RequirementsKt")

package tech.galrotix.routex.settlement

internal const val MIT_VECTOR_BIT_0 = 1L

internal const val MIT_VECTOR_BIT_1 = 2L

internal const val MIT_VECTOR_BIT_2 = 4L

internal const val MIT_VECTOR_BIT_4 = 16L

internal const val MIT_VECTOR_BIT_5 = 32L
