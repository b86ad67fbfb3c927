/*
 * Tests ChangChengReader's decoding of signals from the static canFrames map, keyed by CAN id,
 * along with its static model string. The frame helper builds each 8-byte payload, and the @After
 * method resets both static fields so that no test sees another's frames.
 */
package com.car.canbus.changcheng;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChangChengReaderTest {

    /** a frame whose bits [pos, pos+size) (bit 0 = top bit of byte 0) hold raw */
    private static byte[] frame(long raw, int pos, int size) {
        // For frame(1000, 3, 13) the shift is 64 - 3 - 13 = 48, and putLong writes big-endian, so
        // the value lands in bits 3 to 15 counted from the top bit of byte 0.
        return ByteBuffer.allocate(8).putLong(raw << (64 - pos - size)).array();
    }

    @After
    public void clear() {
        ChangChengReader.canFrames.clear();
        ChangChengReader.model = "";
    }

    @Test
    public void speedFrameDecodesToTenthsOfKph() {
        ChangChengReader.model = "18款H6S国五7DCT";
        // 0x265 bits 3..15: raw 1000 * 0.05625 = 56.25 kph
        ChangChengReader.canFrames.put(0x265, frame(1000, 3, 13));
        // 56.25 kph is 562.5 tenths, and the fraction is dropped to give 562.
        assertEquals(562, ChangChengReader.getCarSpeed());
    }

    @Test
    public void missingFrameIsNoDataAndRealValuesAreNot() {
        // -1 is returned when the signal's frame is absent.
        assertEquals(-1, ChangChengReader.getEngineRpm());
        assertEquals(-1, ChangChengReader.getEngineCoolantTemp());
        // raw 63 is 47 - 48 = -1 degrees: a value, not "no data"
        ChangChengReader.canFrames.put(0x371, frame(63, 24, 8));
        assertEquals(39, ChangChengReader.getEngineCoolantTemp());
        ChangChengReader.canFrames.put(0x111, frame(6400, 40, 16));
        // Raw 6400 in bits 40 to 55 is expected to read as 20800, which is 3.25 times the raw
        // value.
        assertEquals(20800, ChangChengReader.getEngineRpm());
    }
}
