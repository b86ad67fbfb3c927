/*
 * Runs the taximeter manager against a pseudo-terminal that plays the meter; before each test a
 * phone number is stored in the jt808 preferences and the manager is started on the terminal's
 * path. One test writes a cut-short frame, then a trip-record frame (function 0xE8) twice, and
 * expects the manager's acknowledgement after each. The other answers a firmware download with a
 * 404 and checks that the upgrade result posted to the report address carries updateResult 0.
 */
package com.car.serialport;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TaximeterManagerTest {
    private Pty meter;

    /** The manager started on a pseudo-terminal as its meter, with the terminal's phone number set. */
    @Before
    public void startOnPty() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("jt808", 0).edit().putString("telnum", "013912345678").commit();
        meter = new Pty();
        TaximeterManager.devicePath = meter.path;
        TaximeterManager.getInstance().start(app);
    }

    @After
    public void closePty() {
        meter.close();
    }

    /** meter frame: 55 AA, length, 02 75, function, payload, xor check, 55 AA */
    private static byte[] frame(int function, int payloadLength) {
        // len counts 02 75, the two function bytes and the payload; the frame adds two start
        // bytes, two length bytes, the checksum and two end bytes, so function 0xE8 with 69
        // payload bytes gives len 73 and an 80-byte frame.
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
        // The checksum is the XOR of the length bytes through the last payload byte, stored at len
        // + 4 just before 55 AA; the payload stays all zeros.
        for (int i = 2; i < len + 4; i++) {
            f[len + 4] ^= f[i];
        }
        f[len + 5] = 0x55;
        f[len + 6] = (byte) 0xAA;
        return f;
    }

    @Test
    public void tripRecordIsAnsweredAndAShortFrameDoesNotStopTheReader() throws Exception {
        // Length 5 covers 02 75, function 00 E8 and the byte 90; receives succeeds once these
        // bytes end what the meter has read, so nothing after them is awaited.
        byte[] tripAck = { 0x55, (byte) 0xAA, 0, 5, 2, 0x75, 0, (byte) 0xE8, (byte) 0x90 };

        // The length says 2 but only three bytes follow and no end marker; the pause lets the
        // manager read this before the full frame arrives.
        meter.write(new byte[] { 0x55, (byte) 0xAA, 0, 2, 2, 0x75, 0 }); // cut short
        Thread.sleep(300);
        byte[] trip = frame(0xE8, 69);
        meter.write(trip);
        assertTrue(meter.receives(tripAck));
        // the trip went on to the platforms (none here) and the reader still runs
        meter.write(trip);
        assertTrue(meter.receives(tripAck));
    }

    @Test
    public void aFirmwareDownloadAnsweredWithAnErrorIsReportedAsFailed() throws Exception {
        TaximeterManager manager = TaximeterManager.getInstance();
        MockWebServer web = new MockWebServer();
        web.enqueue(new MockResponse().setResponseCode(404).setBody("not found"));
        web.enqueue(new MockResponse().setBody("{}"));
        web.start();
        // reportUrl is private, so reflection points the manager's result report at the mock
        // server.
        Field report = TaximeterManager.class.getDeclaredField("reportUrl");
        report.setAccessible(true);
        report.set(manager, web.url("/report").toString());

        // isuNum is the same number stored in startOnPty.
        String reply = "{\"isuNum\":\"013912345678\",\"deviceList\":[{\"updateAddress\":\""
                + web.url("/fw.bin") + "\",\"planId\":7,\"firstCode\":1,\"secondCode\":2}]}";
        manager.handler.obtainMessage(103, reply).sendToTarget(); // MESSAGE_UPDATE_DOWNLOAD
        // The mock server answers in the order responses were queued: the 404 goes to the firmware
        // request, the empty JSON object to the report.
        assertTrue(web.takeRequest(5, TimeUnit.SECONDS).getPath().endsWith("/fw.bin"));
        // the error page is no firmware: the result goes out as failed at once
        RecordedRequest result = web.takeRequest(5, TimeUnit.SECONDS);
        // takeRequest gives null when nothing arrives within 5 s, hence the null check before
        // reading the body.
        assertTrue(result != null && result.getBody().readUtf8().contains("\"updateResult\":0"));
        web.shutdown();
    }
}
