package tech.galrotix.routex.models

import kotlinx.serialization.Serializable

/**
 * An image payload with a MIME type and binary data.
 */
@Serializable
public class Image(
    /** The MIME type of the image (e.g., "image/png", "image/jpeg"). */
    public val mimeType: String,
    /** The raw binary image data. */
    @Serializable(with = Base64ByteArraySerializer::class)
    public val data: ByteArray,
    /**
     * Optional HHD UC data for the image.
     */
    @Serializable(with = Base64ByteArraySerializer::class)
    public val hhdUcData: ByteArray? = null,
) {
    /**
     * Arrays compare by reference, so both byte arrays are compared by content; two Images with
     * equal bytes are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is Image) return false
        return mimeType == other.mimeType &&
            data.contentEquals(other.data) &&
            hhdUcData.contentEqualsNullable(other.hhdUcData)
    }

    /**
     * Hashes array contents to stay consistent with equals; a null hhdUcData contributes 0.
     */
    override fun hashCode(): Int {
        var r = mimeType.hashCode()
        r = 31 * r + data.contentHashCode()
        r = 31 * r + (hhdUcData?.contentHashCode() ?: 0)
        return r
    }

    /**
     * Prints only byte counts, keeping image data out of logs; a null hhdUcData prints as null.
     */
    override fun toString(): String = "Image(mimeType=$mimeType, data=<${data.size} bytes>, hhdUcData=${hhdUcData?.let { "<${it.size} bytes>" }})"

    private fun ByteArray?.contentEqualsNullable(other: ByteArray?): Boolean {
        // Two nulls count as equal; exactly one null never does.
        if (this === other) return true
        if (this == null || other == null) return false
        return contentEquals(other)
    }
}
