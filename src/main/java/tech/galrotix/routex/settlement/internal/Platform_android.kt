package tech.galrotix.routex.settlement.internal

/** Platform identifier reported by the Android client. */
internal val routexClientPlatform: String = "kotlin-android"
