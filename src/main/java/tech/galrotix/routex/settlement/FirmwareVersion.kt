/*
 * Holds a three-part firmware version and can pack it into a single Int.
 */
package tech.galrotix.routex.settlement

/** Firmware version; [packed] gives MAJOR<<16 | MINOR<<8 | BUILD. */
public data class FirmwareVersion(
    val major: Int,
    val minor: Int,
    val build: Int,
) {
    /**
     * Each part gets its own byte only when minor and build are between 0 and 255; for example,
     * 1.2.3 packs to 65536 + 512 + 3 = 66051.
     */
    public fun packed(): Int = (major shl 16) or (minor shl 8) or build
}
