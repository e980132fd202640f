/*
 * Checks how FirmwareImage cuts data into indexed packets and builds its prepare, start and end
 * commands, using 37 bytes whose values are i + 200 cut down to a byte.
 */
package util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class FirmwareImageTest {
    private final byte[] data = new byte[37];
    private final FirmwareImage image;

    public FirmwareImageTest() {
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i + 200);
        }
        image = new FirmwareImage(data);
    }

    @Test
    public void theImageIsCutIntoIndexedPacketsWithAShortLastOne() {
        // 16 data bytes per packet: 37 bytes make 16 + 16 + 5, so 3 packets, and 32 bytes make
        // exactly 2.
        assertEquals(3, image.getPacketCount());
        assertEquals(2, new FirmwareImage(new byte[32]).getPacketCount());
        // Each packet starts with its index, low byte first, so packet 1 is [1, 0] followed by
        // bytes 16 to 31, 18 bytes in all.
        byte[] second = image.getPacket(1);
        assertEquals(18, second.length);
        assertArrayEquals(new byte[]{1, 0}, Arrays.copyOf(second, 2));
        assertArrayEquals(Arrays.copyOfRange(data, 16, 32), Arrays.copyOfRange(second, 2, 18));
        byte[] last = image.getPacket(2);
        assertArrayEquals(new byte[]{2, 0, data[32], data[33], data[34], data[35], data[36]}, last);
        // For the last packet the alternate form has the same bytes.
        assertArrayEquals(last, image.getAltPacket(2));
    }

    @Test
    public void theCommandsCarryLengthChecksumAndPacketCount() {
        // The checksum adds the bytes as unsigned values 0 to 255 and is sent low byte first.
        int sum = 0;
        for (byte b : data) {
            sum += b & 0xFF;
        }
        byte lo = (byte) sum;
        byte hi = (byte) (sum >> 8);
        // The prepare command gives the length 37 in four bytes, low byte first; the alternate one
        // adds the checksum.
        assertArrayEquals(new byte[]{1, 37, 0, 0, 0}, image.getPrepareCommand());
        assertArrayEquals(new byte[]{2, lo, hi}, image.getStartCommand());
        assertArrayEquals(new byte[]{1, 37, 0, 0, 0, lo, hi}, image.getAltPrepareCommand());
        assertArrayEquals(new byte[]{3, 3, 0}, image.getEndCommand(image.getPacketCount()));
        // End commands carry a packet count low byte first: 300 is 0x012C, sent as 0x2C, 0x01.
        assertArrayEquals(new byte[]{3, 0x2C, 0x01}, image.getEndCommand(300));
    }
}
