/*
 * Starts CarService under Robolectric against a LocalPlatform listening on a local socket, then
 * checks registration, authentication, location reports, the resending of missed reports and the
 * report interval once charging stops. setUp opens the platform and sets the intervals before the
 * service is created, and tearDown closes the platform. Time moves only when a test idles the main
 * looper, so work the service schedules there runs only inside reportsWithin or the platform's
 * waits.
 */
package com.car.jt808service.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.car.client.LocalPlatform;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** CarService started as Android starts it, against a platform on a local socket. */
@RunWith(RobolectricTestRunner.class)
public class JT808Test {
    /**
     * Compared with the header phone of the first admitted frame, the registration.
     */
    private static final byte[] PHONE_BCD = {0x01, 0x39, 0x12, 0x34, 0x56, 0x78};

    private LocalPlatform platform;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        platform = LocalPlatform.forService();
        // One second lets ten idled seconds yield at least five reports; the sleep interval of 60
        // is longer than the 30-second window in which no report may come.
        VendorConfig.gpsInterval = 1;
        VendorConfig.sleepGpsInterval = 60;
        // Created only after the platform is open and both intervals are set.
        Robolectric.buildService(CarService.class).create();
    }

    @After
    public void tearDown() throws Exception {
        platform.close();
    }

    /** Registers (0x0100/0x8100) and authenticates (0x0102/0x8001) with the given auth result. */
    private void registerAndAuthenticate(int authResult) throws Exception {
        // admit runs the register and authenticate exchange; frames[1] is the authentication,
        // whose body must be the code the platform handed out.
        LocalPlatform.Frame[] frames = platform.admit("CODE7", authResult);
        assertArrayEquals(PHONE_BCD, frames[0].phone);
        assertEquals("CODE7", new String(frames[1].body));
    }

    /** The 0x0200 reports that arrive while the looper's clock runs for the given seconds. */
    private int reportsWithin(int seconds) throws Exception {
        // Moves the looper clock so timed posts fire, then sleeps half a second so frames written
        // by other threads reach the queue before it is drained.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        Thread.sleep(500);
        int count = 0;
        // Drains the whole queue, counting only 0x0200 reports; other frames are discarded, so
        // later next calls never see them.
        for (LocalPlatform.Frame frame; (frame = platform.received.poll()) != null; ) {
            count += frame.msgId == 0x0200 ? 1 : 0;
        }
        return count;
    }

    @Test
    public void registersAuthenticatesAndReportsTheLocation() throws Exception {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(31.230416);
        location.setLongitude(121.473701);
        shadowOf(manager).simulateLocation(location);
        registerAndAuthenticate(0);

        LocalPlatform.Frame report = platform.next(0x0200);
        // Latitude 31.230416 arrives as 31230416, degrees times one million, at body offset 8;
        // longitude follows at offset 12.
        assertEquals(31230416, java.nio.ByteBuffer.wrap(report.body, 8, 4).getInt());
        assertEquals(121473701, java.nio.ByteBuffer.wrap(report.body, 12, 4).getInt());

        // the kept auth code belongs to its terminal id: a new id starts without it
        AuthStorage.saveAuthCode(app, "CODE8", "T1");
        // Saving T2 as the terminal id must leave no code for it, although CODE8 is stored under
        // T1.
        AuthStorage.saveTerminalId(app, "T2");
        assertEquals("", AuthStorage.loadAuthCode(app, "T2"));
    }

    @Test
    public void aRefusedAuthenticationRegistersAgain() throws Exception {
        registerAndAuthenticate(1);
        // Result 1 refuses the authentication; serving again lets the terminal reconnect, and a
        // fresh registration must follow.
        platform.serve();
        platform.next(0x0100);
    }

    @Test
    public void aReportMissedWhileTheLinkIsDownIsResentAfterAuthentication() throws Exception {
        registerAndAuthenticate(0);
        platform.next(0x0200);
        platform.serve(); // drops the link and waits for the terminal to come back
        // Three seconds with the link down lets reports fall due that cannot be sent; the count is
        // not used.
        reportsWithin(3);
        LocalPlatform.Frame auth = platform.next(0x0102);
        // Answers the authentication by its seq, high byte first, then the answered id 0x0102 and
        // result 0.
        platform.send(0x8001, new byte[]{(byte) (auth.seq >> 8), (byte) auth.seq, 0x01, 0x02, 0});
        LocalPlatform.Frame batch = platform.next(0x0704);
        // The first word is the item count; byte 2 equal to 1 marks the batch as reports missed
        // while the link was down.
        assertTrue(LocalPlatform.word(batch.body, 0) >= 1);
        assertEquals(1, batch.body[2]);
    }

    @Test
    public void accOffChangesTheReportInterval() throws Exception {
        registerAndAuthenticate(0);
        platform.next(0x0200);
        // At one report a second, ten seconds should bring about ten reports; five leaves slack.
        assertTrue(reportsWithin(10) >= 5);

        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // A discharging status is the ACC-off case, which moves reports to the 60-second interval.
        app.sendBroadcast(battery);
        // Absorbs reports already scheduled under the old interval before the quiet window is
        // measured.
        reportsWithin(10);
        assertEquals(0, reportsWithin(30));
    }
}
