/*
 * Checks that processData undoes itself when called again with the same key and that different
 * keys give different output. It also checks that generateHash gives the same 32 lowercase hex
 * characters for the same password and a different result when only the case changes.
 */
package ru.welvirio.omnideskremote

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class OmniCryptoTest {
    /**
     * 100 bytes span 13 keystream words: 12 full words and 4 bytes of the 13th.
     */
    private val plain = ByteArray(100) { it.toByte() }

    /**
     * Copies first, because processData changes the array in place and plain must stay as the
     * reference.
     */
    private fun encrypted(key: Long) = plain.copyOf().also { OmniCrypto.processData(it, key) }

    @Test
    fun secondCallRestoresBytes() {
        val data = encrypted(123456789L)
        OmniCrypto.processData(data, 123456789L)
        assertArrayEquals(plain, data)
    }

    @Test
    fun everyKeyChangesBytesInItsOwnWay() {
        assertFalse(plain.contentEquals(encrypted(0L)))
        assertFalse(plain.contentEquals(encrypted(7L)))
        assertFalse(encrypted(0L).contentEquals(encrypted(7L)))
    }

    @Test
    fun hashIs32HexCharactersOfThePassword() {
        val hash = OmniClient.generateHash("secret")
        assertTrue(hash, hash.matches(Regex("[0-9a-f]{32}")))
        assertEquals(hash, OmniClient.generateHash("secret"))
        assertNotEquals(hash, OmniClient.generateHash("secreT"))
    }
}
