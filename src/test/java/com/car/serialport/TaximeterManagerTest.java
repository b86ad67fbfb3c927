package com.car.serialport;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TaximeterManagerTest {
    private Process pty;

    @After
    public void closePty() {
        if (pty != null) {
            pty.destroy();
        }
    }

    /** a pseudo-terminal made by util-linux script: returns the terminal's path, the meter's end is the process */
    private String openPty() throws Exception {
        pty = new ProcessBuilder("script", "-qfc", "stty raw -echo; tty; sleep 60", "/dev/null").start();
        StringBuilder path = new StringBuilder();
        for (int c; (c = pty.getInputStream().read()) != '\n'; path.append((char) c)) {
            if (c < 0) {
                throw new EOFException("no pseudo-terminal");
            }
        }
        return path.toString().trim();
    }

    /** meter frame: 55 AA, length, 02 75, function, payload, xor check, 55 AA */
    private static byte[] frame(int function, int payloadLength) {
        int len = 4 + payloadLength;
        byte[] f = new byte[len + 7];
        f[0] = 0x55;
        f[1] = (byte) 0xAA;
        f[2] = (byte) (len >> 8);
        f[3] = (byte) len;
        f[4] = 0x02;
        f[5] = 0x75;
        f[6] = (byte) (function >> 8);
        f[7] = (byte) function;
        for (int i = 2; i < len + 4; i++) {
            f[len + 4] ^= f[i];
        }
        f[len + 5] = 0x55;
        f[len + 6] = (byte) 0xAA;
        return f;
    }

    /** reads the line until the meter gets the answer `ack` (function 00E8, result 90) */
    private boolean ackArrives(InputStream line) throws Exception {
        byte[] ack = { 0x55, (byte) 0xAA, 0, 5, 2, 0x75, 0, (byte) 0xE8, (byte) 0x90 };
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            if (line.available() == 0) {
                Thread.sleep(20);
                continue;
            }
            seen.write(line.read());
            byte[] b = seen.toByteArray();
            if (b.length >= ack.length && java.util.Arrays.equals(ack, 0, ack.length, b, b.length - ack.length, b.length)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void tripRecordIsAnsweredAndAShortFrameDoesNotStopTheReader() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("jt808", 0).edit().putString("telnum", "013912345678").commit();
        TaximeterManager.devicePath = openPty();
        TaximeterManager.getInstance().start2(app);
        OutputStream meter = pty.getOutputStream();

        meter.write(new byte[] { 0x55, (byte) 0xAA, 0, 2, 2, 0x75, 0 }); // cut short
        meter.flush();
        Thread.sleep(300);
        byte[] trip = frame(0xE8, 69);
        meter.write(trip);
        meter.flush();
        assertTrue(ackArrives(pty.getInputStream()));
        // the trip went on to the platforms (none here) and the reader still runs
        meter.write(trip);
        meter.flush();
        assertTrue(ackArrives(pty.getInputStream()));
    }
}
