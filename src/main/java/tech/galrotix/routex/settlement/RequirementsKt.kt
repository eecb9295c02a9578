/*
 * Private single-bit masks for MIT vector positions 0, 1, 2, 4 and 5.
 */
@file:JvmName("RequirementsKt")

package tech.galrotix.routex.settlement

private const val MIT_VECTOR_BIT_0 = 1L

private const val MIT_VECTOR_BIT_1 = 2L

private const val MIT_VECTOR_BIT_2 = 4L

private const val MIT_VECTOR_BIT_4 = 16L

private const val MIT_VECTOR_BIT_5 = 32L
