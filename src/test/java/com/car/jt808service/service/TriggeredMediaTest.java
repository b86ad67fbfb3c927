/*
 * Checks media and alarms the terminal sends on its own after a broadcast or a sensor event: rear
 * photos on a jolt or the photo key, an SOS alarm bit the platform clears, face comparison
 * results, cloud uploads and accelerometer samples. start() opens a LocalPlatform, sets an hour's
 * report interval, creates CarService and admits it with code C7, so each test calling it begins
 * with an authenticated link. Preferences, sensors and static flags a test needs are set before
 * start(). The resulting frames are awaited with next or nextMedia and checked at fixed offsets.
 */
package com.car.jt808service.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.car.client.LocalPlatform;
import com.car.log.SystemProps;

import java.io.File;
import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** Media the terminal sends of itself, started by an event rather than a platform command. */
@RunWith(RobolectricTestRunner.class)
public class TriggeredMediaTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalPlatform platform;

    @After
    public void tearDown() throws Exception {
        platform.close();
    }

    private void start() throws Exception {
        platform = LocalPlatform.forService();
        // An hour's interval keeps periodic reports rare, so the frames awaited come from the
        // events.
        VendorConfig.gpsInterval = 3600;
        Robolectric.buildService(CarService.class).create();
        platform.admit("C7", 0);
    }

    @Test
    public void aGetOnCarJoltSendsTwoLaterRearPhotos() throws Exception {
        start();

        // CollisionSensor's broadcast (VendorConfig.gsensorUploadPic is on by default).
        app.sendBroadcast(new Intent("com.car.gsensor.getoncar"));
        // Two photos are expected, each arriving as its own upload.
        for (int i = 0; i < 2; i++) {
            byte[] body = platform.nextMedia();
            assertEquals(4, body[6]); // event 4
            assertEquals(2, body[7]); // the rear camera
            assertEquals((byte) 0xD8, body[37]); // a JPEG after the 28-byte location
        }
    }

    @Test
    public void theSosKeyAlarmsUntilThePlatformConfirms() throws Exception {
        start();
        // Consumes the report sent after authentication, so the next 0x0200 is the one the SOS key
        // causes.
        platform.next(0x0200);

        app.sendBroadcast(new Intent("com.car.sos"));
        // Bit 0 of byte 3, the low byte of the four-byte alarm word, is the emergency alarm and
        // must be set.
        assertEquals(1, platform.next(0x0200).body[3] & 1);
        // 0x8203 holds a two-byte seq and then a four-byte alarm word with bit 0 set, confirming
        // that same alarm, so the next report must have it cleared.
        platform.send(0x8203, new byte[]{0, 0, 0, 0, 0, 1});
        assertEquals(0, platform.next(0x0200).body[3] & 1);
    }

    @Test
    public void thePhotoKeyTakesARearPhotoSentAsFileChunksOn905() throws Exception {
        start();
        // The 905 flags are static and shared with other tests, so they are saved here and
        // restored in finally.
        boolean is905 = VendorConfig.is905;
        int version905 = VendorConfig.version905;
        VendorConfig.is905 = true;
        VendorConfig.version905 = 2019;
        try {
            app.sendBroadcast(new Intent("com.car.takephoto"));
            byte[] first = platform.next(0x0800).body;
            // reason, time, channel, total size and offset (15 bytes), then the 128-byte file header
            assertEquals(2, first[15 + 20]); // alarm type 2
            assertEquals((byte) 0xD8, first[15 + 129]); // the JPEG after the header
            // The finished photo must be announced under the API log tag.
            assertTrue(ShadowLog.getLogsForTag("API").stream().anyMatch(log -> log.msg.equals("speak: 拍照完成")));
        } finally {
            VendorConfig.is905 = is905;
            VendorConfig.version905 = version905;
        }
    }

    @Test
    public void aFaceCompareGoesOutWithTheRearPhoto() throws Exception {
        start();
        // Result 0, threshold 80, similarity 300 and face id F1 must all reappear in the 0x0E10
        // body.
        app.sendBroadcast(new Intent("com.car.face.compare").putExtra("result", 0).putExtra("threshold", 80)
                .putExtra("similarity", 300).putExtra("type", 1).putExtra("faceId", "F1"));
        byte[] body = platform.next(0x0E10).body;
        assertEquals(80, body[1]);
        // Similarity is sent as two bytes, high first: 300 is 0x01 0x2C.
        assertEquals(300, (body[2] & 0xff) << 8 | body[3] & 0xff);
        // Byte 5 holds the length of the id, and the id follows from byte 6.
        assertEquals("F1", new String(body, 6, body[5]));
        assertEquals((byte) 0xD8, body[38]); // the JPEG after the 28-byte location and a zero byte

        // Without a faceId the result still goes out, with an empty ID.
        app.sendBroadcast(new Intent("com.car.face.compare").putExtra("result", 1).putExtra("threshold", 75)
                .putExtra("similarity", 500).putExtra("type", 2));
        // A zero length byte stands for the empty id.
        assertEquals(0, platform.next(0x0E10).body[5]);
    }

    @Test
    public void aCloudUploadReportsItsUrlAndRearPhoto() throws Exception {
        // Written before start so the service finds the region, bucket and path.
        app.getSharedPreferences("jt808", 0).edit().putString("regionName", "ap-test").putString("bucketName", "photos")
                .putString("bucketPath", "car/").commit();
        start();
        app.sendBroadcast(new Intent("com.car.cos.upload").putExtra("type", 5));
        String url = null;
        byte[] rear = null;
        // The URL and the rear photo come from two threads, in either order.
        for (int i = 0; i < 200 && (url == null || rear == null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Each pass waits at most 100 ms, so 200 passes give about 20 seconds.
            LocalPlatform.Frame frame = platform.received.poll(100, TimeUnit.MILLISECONDS);
            if (frame != null && frame.msgId == 0x1206) {
                // Byte 3 of 0x1206 is the URL's length; the URL text starts at byte 4.
                url = new String(frame.body, 4, frame.body[3] & 0xff);
            } else if (frame != null && frame.msgId == 0x0801 && rear == null) {
                rear = frame.body;
            }
        }
        // The reported URL must be a file URI under files/cos/region/bucket/path, naming a file
        // that exists.
        String bucket = new File(app.getFilesDir(), "cos/ap-test/photos/car").toURI().toString();
        assertTrue(url, url.startsWith(bucket));
        assertTrue(new File(URI.create(url)).isFile());
        assertEquals(5, rear[6]); // the event
        assertEquals(2, rear[7]); // the rear camera
    }

    @Test
    public void aCloudUploadWithNoBucketShowsTheFailure() throws Exception {
        // No bucket settings are written here, so the upload must fail.
        start();
        app.sendBroadcast(new Intent("com.car.cos.upload").putExtra("type", 3));
        // Up to 200 polls, 50 ms apart, idling the looper so the toast posted there gets shown.
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // String.valueOf turns a missing toast into the text null, which then fails the assertion
        // with that message.
        String toast = String.valueOf(ShadowToast.getTextOfLatestToast());
        assertTrue(toast, toast.startsWith("上传图片失败"));
    }

    @Test
    public void theSamplesAroundAJoltGoOutWithTheTriggerMark() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        SystemProps.set("persist.808.upgetoncarval", "1");
        // The static time is shared between tests, so it is cleared before start.
        JT808.lastGetOnCarTime = 0;
        start();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(new Location(LocationManager.GPS_PROVIDER));
        // Charging is sent and the looper idled so the service handles it before any sample
        // arrives.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        shadowOf(Looper.getMainLooper()).idle();
        // Three readings: 9.8 at rest, a peak of 11, then 9.8 again.
        for (float g : new float[]{9.8f, 11f, 9.8f}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, g}).build());
        }
        byte[] body = platform.next(0x0900).body;
        // The seven-byte body starts with 0xF1 and ends with the mark 0xAA at index 6.
        assertEquals((byte) 0xF1, body[0]);
        assertEquals(7, body.length); // the three samples, then the mark
        assertEquals((byte) 0xAA, body[6]);
        // Sending must leave the static pending samples empty.
        assertTrue(JT808.pendingValues.isEmpty());
    }
}
