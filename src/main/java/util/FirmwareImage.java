package util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A firmware image cut into packets that fit one BLE write (20 bytes). Numbers are
 * little-endian; the checksum is the sum of all image bytes, kept to 16 bits.
 * <ul>
 * <li>prepare: 0x01, image length (4 bytes)</li>
 * <li>start: 0x02, checksum (2 bytes)</li>
 * <li>packet: its index (2 bytes), then up to 16 image bytes</li>
 * <li>end: 0x03, packet count (2 bytes)</li>
 * <li>alt prepare, for the OTA control channel: 0x01, image length (4 bytes), checksum (2 bytes);
 * alt packets are the packets above, sent on the OTA data channel</li>
 * </ul>
 */
public class FirmwareImage {
    public static final int PACKET_DATA_SIZE = 16;
    private final byte[] data;

    public FirmwareImage(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public int getPacketCount() {
        return (data.length + PACKET_DATA_SIZE - 1) / PACKET_DATA_SIZE;
    }

    public byte[] getPrepareCommand() {
        return buffer(5).put((byte) 1).putInt(data.length).array();
    }

    public byte[] getStartCommand() {
        return buffer(3).put((byte) 2).putShort(checksum()).array();
    }

    public byte[] getPacket(int index) {
        int from = index * PACKET_DATA_SIZE;
        int length = Math.min(PACKET_DATA_SIZE, data.length - from);
        return buffer(2 + length).putShort((short) index).put(data, from, length).array();
    }

    public byte[] getEndCommand(int packetCount) {
        return buffer(3).put((byte) 3).putShort((short) packetCount).array();
    }

    public byte[] getAltPrepareCommand() {
        return buffer(7).put((byte) 1).putInt(data.length).putShort(checksum()).array();
    }

    public byte[] getAltPacket(int index) {
        return getPacket(index);
    }

    private short checksum() {
        int sum = 0;
        for (byte b : data) {
            sum += b & 0xFF;
        }
        return (short) sum;
    }

    private static ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }
}
