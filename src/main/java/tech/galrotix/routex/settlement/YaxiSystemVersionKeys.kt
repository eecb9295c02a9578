/*
 * Holds a lazily built, shared map of base64 key ids to 32-byte keys.
 */
package tech.galrotix.routex.settlement

/**
 * System-version keys: base64 key id mapped to 32 raw key bytes.
 */

public object YaxiSystemVersionKeys {
    /**
     * The arrays are shared by every reader, so callers must not write into them.
     */
    public val DEFAULT: Map<String, ByteArray> by lazy {
        mapOf(
            "AhrUXsV/XAvIE24RQ/Vt/zXoLodvjXoWD2fhLGuRM7U=" to ByteArray(32),
            "D30zRYe8Ug9732b4Pe2BAwWAXn/T5Nss2HJOp3kLC1w=" to ByteArray(32),
        )
    }
}
