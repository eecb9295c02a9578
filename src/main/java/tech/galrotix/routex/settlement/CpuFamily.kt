/*
 * Names three CPU families as fixed enum constants, with no fields or behaviour.
 */
package tech.galrotix.routex.settlement

public enum class CpuFamily {
    MILAN,
    GENOA,
    TURIN,
}
