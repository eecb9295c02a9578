package tech.galrotix.routex.settlement.internal

/** Platform identifier reported by the Android client. */
internal actual val routexClientPlatform: String = "kotlin-android"
