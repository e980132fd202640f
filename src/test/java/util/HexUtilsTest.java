/*
 * Checks HexUtils both ways between bytes and hex text, and its reading of bytes as unsigned
 * big-endian numbers.
 */
package util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class HexUtilsTest {
    @Test
    public void hexGoesBothWaysInEitherCase() {
        byte[] bytes = {(byte) 0xF0, 0x4B, 0x00, (byte) 0xCC, 0x01};
        // Each byte becomes two uppercase digits, so 0x00 and 0x01 keep their leading zero as "00"
        // and "01".
        assertEquals("F04B00CC01", HexUtils.toHex(bytes));
        assertArrayEquals(bytes, HexUtils.hexToBytes("f04b00Cc01"));
        assertNull(HexUtils.toHex(null));
    }

    @Test
    public void numbersAreUnsignedAndBigEndian() {
        // Cast to byte, 0xF1 is -15, so 241 can come only from masking off the sign.
        assertEquals(241, HexUtils.toUnsigned((byte) 0xF1));
        assertEquals(0x01F8, HexUtils.toInt(new byte[]{0x01, (byte) 0xF8}));
        // Two 0xFF bytes must read as 65535, not -1, so no byte is sign-extended.
        assertEquals(0xFFFF, HexUtils.toInt(new byte[]{(byte) 0xFF, (byte) 0xFF}));
        // The leading zero byte still takes the top place, giving 0x124F80, which is 1200000.
        assertEquals(0x00124F80, HexUtils.toInt(new byte[]{0x00, 0x12, 0x4F, (byte) 0x80}));
    }
}
