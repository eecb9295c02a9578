package tech.galrotix.routex.settlement.generated

/**
 * WARNING: generated file.
 */

public const val ROUTEX_CLIENT_VERSION: String = "0.5.0"
