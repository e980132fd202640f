/*
 * Pins down how PacketParser reads status and setting-reply packets for several device types, how
 * it turns raw values into speed, distance, voltage and battery percentage, and how its riding
 * timer counts. Each test builds packets with the helpers below and checks the parser's getters
 * and public fields, so a change to a packet layout or a conversion fails an expectation here.
 */
package app.scooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PacketParserTest {

    /** A status packet: max speed (rpm) at 2, state at 4, gear at 5, rpm at 6, battery at 8, distance at 10. */
    private static ByteBuffer status(int limit, int state, int gear, int rpm, int battery, int distance) {
        // The puts are absolute, on a big-endian buffer, so the position stays at 0 and array()
        // returns all 20 bytes. Bytes 0, 1 and 14 to 19 stay zero unless a test writes them
        // afterwards.
        return ByteBuffer.allocate(20).putShort(2, (short) limit).put(4, (byte) state).put(5, (byte) gear)
                .putShort(6, (short) rpm).putShort(8, (short) battery).putInt(10, distance);
    }

    /**
     * Keeps only the low 8 bits of each int, so tests can write 0xF1 instead of (byte) -15.
     */
    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    @After
    public void resetSchedulers() {
        // Restores the default schedulers so the test clock installed by the timer test cannot
        // leak into later tests.
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
    }

    @Test
    public void typeMinusOneReadsSpeedsBatteryDistanceAndLock() {
        PacketParser parser = new PacketParser(-1);
        // Worked case: raw battery 700 is expected to give 65 percent, the same value that
        // voltageToPercent(700) returns below, and state 1 << 6 is expected to set locked.
        parser.parsePacket(status(504, 1 << 6, 0, 0, 700, 20000).array());
        assertEquals(25f, parser.getMaxSpeed(), 0f);
        assertEquals(0f, parser.getSpeed(), 1e-6f);
        assertEquals(65, parser.getBatteryPercent());
        assertEquals(37.6664f, parser.getVoltage(), 1e-4f);
        // Raw distance 20000 gives 16.336, and the type 3 test gives 0.8168 for 1000; both work
        // out to 0.0008168 per raw unit.
        assertEquals(16.336f, parser.getDistance(), 1e-4f);
        assertTrue(parser.locked);

        // the percentage follows the battery only at a standstill outside state 5
        parser.parsePacket(status(504, 0, 0, 200, 650, 20000).array());
        assertEquals(10.101f, parser.getSpeed(), 1e-4f);
        assertEquals(65, parser.getBatteryPercent());
        assertFalse(parser.locked);
        parser.parsePacket(status(504, 5, 0, 0, 650, 20000).array());
        assertEquals(65, parser.getBatteryPercent());
    }

    @Test
    public void typeMinusOneSettingRepliesSetModeZeroStartAndCruise() {
        PacketParser parser = new PacketParser(-1);
        // Setting replies are four bytes: 0xF1, a setting number, a zero, then the value. Here
        // mode becomes 3, and a 1 for setting 0x06 leaves zeroStart false.
        parser.parsePacket(bytes(0xF1, 0x11, 0, 3));
        parser.parsePacket(bytes(0xF1, 0x06, 0, 1));
        parser.parsePacket(bytes(0xF1, 0x13, 0, 0));
        assertEquals(3, parser.mode);
        assertFalse(parser.zeroStart);
        assertFalse(parser.cruiseOn);
        // Setting 0x06 reads inverted, so a 0 turns zeroStart on, while setting 0x13 maps its
        // value straight to cruiseOn.
        parser.parsePacket(bytes(0xF1, 0x06, 0, 0));
        parser.parsePacket(bytes(0xF1, 0x13, 0, 1));
        assertTrue(parser.zeroStart);
        assertTrue(parser.cruiseOn);
    }

    @Test
    public void typeThreeReadsInvertedZeroStartIgnoresCruiseAndCapsSportAtSixty() {
        PacketParser parser = new PacketParser(3);
        // For this type, byte 14 carries flags and byte 18 the percentage: 80 there is read as 80
        // percent, and raw battery 3650 as 36.5 V. A raw limit of 1300 in gear 3 is capped at 60.
        parser.parsePacket(status(1300, 0, 3, 0, 3650, 1000).put(14, (byte) 0b10000).put(18, (byte) 80).array());
        assertTrue(parser.zeroStart);
        assertTrue(parser.locked);
        assertTrue(parser.cruiseOn);
        assertEquals(3, parser.gear);
        assertEquals(60f, parser.getMaxSpeed(), 0f);
        assertEquals(36.5f, parser.getVoltage(), 1e-4f);
        assertEquals(80, parser.getBatteryPercent());
        assertEquals(0.8168f, parser.getDistance(), 1e-5f);
        parser.parsePacket(status(1300, 0, 2, 0, 3650, 1000).put(14, (byte) 0b00011).array());
        assertTrue(parser.imperial);
        assertFalse(parser.zeroStart);

        PacketParser typeTwo = new PacketParser(2);
        // The same byte 14 value turns zeroStart on for type 3 in the next test but leaves it off
        // here for type 2, so the flag layout depends on the type.
        typeTwo.parsePacket(status(504, 0, 1, 0, 3650, 1000).put(14, (byte) 0b010).array());
        assertFalse(typeTwo.cruiseOn);
        assertFalse(typeTwo.zeroStart);
    }

    @Test
    public void otherPacketsReadTheBatteryFromTheLastByteAndSportScalesTheSpeed() {
        PacketParser parser = new PacketParser(3);
        // Byte 18 is zero here, so the expected 55 percent comes from byte 19, the last byte. In
        // gear 3 the maximum is 60 even though the same limit gives 25 for type -1, and speed
        // 10.101 becomes 10.101 × 1.05.
        parser.parsePacket(status(504, 0, 3, 200, 3650, 1000).put(14, (byte) 0b010).put(19, (byte) 55).array());
        assertEquals(55, parser.getBatteryPercent());
        assertTrue(parser.zeroStart);
        assertFalse(parser.cruiseOn);
        assertEquals(60f, parser.getMaxSpeed(), 0f);
        assertEquals(10.101f * 1.05f, parser.getSpeed(), 1e-4f);
    }

    @Test
    public void conversionsFollowTheWheelAndTheUnits() {
        PacketParser typeOne = new PacketParser(1);
        assertEquals(5.58f, typeOne.rawToSpeed(100), 1e-5f);
        assertEquals(0.88f, typeOne.rawToDistance(1000), 1e-5f);
        typeOne.imperial = true;
        // Imperial multiplies both values by 0.6214, the kilometre-to-mile factor, so 5.58 becomes
        // about 3.4674.
        assertEquals(5.58f * 0.6214f, typeOne.rawToSpeed(100), 1e-4f);
        assertEquals(0.88f * 0.6214f, typeOne.rawToDistance(1000), 1e-5f);
        // Type 5 is expected to give zero distance for 1000 raw.
        assertEquals(0f, new PacketParser(5).rawToDistance(1000), 0f);
    }

    @Test
    public void voltageToPercentClampsTheEndsAndInterpolatesBetweenPoints() {
        PacketParser parser = new PacketParser(-1);
        // 582 and 500 clamp to 0, and 772 and 900 to 100. Between them the curve is not one
        // straight line: 600 gives 3, 700 gives 65 and 748 gives 90.
        assertEquals(0f, parser.voltageToPercent(582), 0f);
        assertEquals(0f, parser.voltageToPercent(500), 0f);
        assertEquals(100f, parser.voltageToPercent(772), 0f);
        assertEquals(100f, parser.voltageToPercent(900), 0f);
        assertEquals(65f, parser.voltageToPercent(700), 0f);
        assertEquals(3f, parser.voltageToPercent(600), 0f);
        assertEquals(90f, parser.voltageToPercent(748), 0f);
    }

    @Test
    public void ridingTimeCountsOnlyWhileMovingAndResets() {
        TestScheduler clock = new TestScheduler();
        // The test clock replaces the computation scheduler and main-thread work runs at once, so
        // advanceTimeBy alone drives the parser's timer with no real waiting.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> Schedulers.trampoline());
        PacketParser parser = new PacketParser(-1);
        parser.parsePacket(status(504, 0, 0, 200, 700, 0).array());
        clock.advanceTimeBy(3, TimeUnit.SECONDS);
        // Raw speed 0 stops the count: after 3 s moving and 5 s standing, the expected count is 3,
        // one per second of motion.
        parser.parsePacket(status(504, 0, 0, 0, 700, 0).array());
        clock.advanceTimeBy(5, TimeUnit.SECONDS);
        assertEquals(3, parser.getTicks());
        parser.reset();
        assertEquals(0, parser.getTicks());
    }
}
