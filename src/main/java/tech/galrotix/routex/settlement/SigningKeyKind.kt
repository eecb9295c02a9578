/*
 * Declares four plain enum constants naming signing key kinds, with no attached data.
 */
package tech.galrotix.routex.settlement

public enum class SigningKeyKind {
    VCEK,
    VLEK,
    NONE,
    OTHER,
}
