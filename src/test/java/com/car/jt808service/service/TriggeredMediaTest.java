package com.car.jt808service.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.car.client.EncoderGate;
import com.car.client.LocalPlatform;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Media the terminal sends of itself, started by an event rather than a platform command. */
@RunWith(RobolectricTestRunner.class)
public class TriggeredMediaTest {
    private LocalPlatform platform;

    @After
    public void tearDown() throws Exception {
        platform.close();
    }

    @Test
    public void aGetOnCarJoltSendsTwoLaterRearPhotos() throws Exception {
        EncoderGate.open();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("861234567890123");
        platform = new LocalPlatform();
        app.getSharedPreferences("jt808", 0).edit().putString("host", "127.0.0.1").putInt("port", platform.port())
                .putString("telnum", "013912345678").commit();
        VendorConfig.ackTimeout = 1;
        VendorConfig.heartInterval = 3600;
        VendorConfig.gpsInterval = 3600;
        Robolectric.buildService(CarService.class).create();
        platform.serve();
        LocalPlatform.Frame register = platform.next(0x0100);
        platform.send(0x8100, new byte[]{(byte) (register.seq >> 8), (byte) register.seq, 0, 'C', '7'});
        LocalPlatform.Frame auth = platform.next(0x0102);
        platform.send(0x8001, new byte[]{(byte) (auth.seq >> 8), (byte) auth.seq, 0x01, 0x02, 0});

        // CollisionSensor's broadcast (VendorConfig.gsensorUploadPic is on by default).
        app.sendBroadcast(new Intent("com.car.gsensor.getoncar"));
        for (int i = 0; i < 2; i++) {
            ByteArrayOutputStream media = new ByteArrayOutputStream();
            byte[] part;
            do {
                part = platform.next(0x0801).body;
                media.write(part);
            } while (part.length == 1023);
            byte[] body = media.toByteArray();
            assertEquals(4, body[6]); // event 4
            assertEquals(2, body[7]); // the rear camera
            assertEquals((byte) 0xD8, body[37]); // a JPEG after the 28-byte location
        }
    }
}
