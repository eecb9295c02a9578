/*
 * Holds three boolean flags in a serializable value that only this module can construct.
 */
package tech.galrotix.routex.models

import kotlinx.serialization.Serializable

/**
 * Makes the generated copy() internal like the constructor, so outside code cannot create new
 * instances.
 */
@ConsistentCopyVisibility
@Serializable
public data class CredentialsModel internal constructor(
    public val full: Boolean,
    public val userId: Boolean,
    public val none: Boolean,
)
