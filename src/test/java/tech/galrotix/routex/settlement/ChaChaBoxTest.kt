/*
 * Seals a five-byte message to a fresh key pair. ChaChaBox.unseal must return that message only
 * with the matching keys and an unaltered box of sufficient length.
 */
package tech.galrotix.routex.settlement

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class ChaChaBoxTest {
    private val keys = ChaChaBox.generateKeys()

    @Test
    fun `a sealed box opens with the recipient's keys only, and not when changed or too short`() {
        val sealed = ChaChaBox.seal(keys.publicKey, "hello".encodeToByteArray())
        // The sealed size is the five message bytes plus 48 fixed bytes.
        assertEquals(32 + 5 + 16, sealed.size)
        assertContentEquals("hello".encodeToByteArray(), ChaChaBox.unseal(keys, sealed))
        assertFailsWith<ChaChaBoxDecryptError> { ChaChaBox.unseal(ChaChaBox.generateKeys(), sealed) }
        // Flipping one bit at index 40 must make the otherwise correct unseal fail.
        sealed[40] = (sealed[40].toInt() xor 1).toByte()
        assertFailsWith<ChaChaBoxDecryptError> { ChaChaBox.unseal(keys, sealed) }
        // 47 bytes is one short of the 48 fixed bytes, so not even an empty message fits.
        assertFailsWith<ChaChaBoxDecryptError> { ChaChaBox.unseal(keys, ByteArray(47)) }
    }
}
