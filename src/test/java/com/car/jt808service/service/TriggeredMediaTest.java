package com.car.jt808service.service;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.car.client.LocalPlatform;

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
        platform = LocalPlatform.forService();
        VendorConfig.gpsInterval = 3600;
        Robolectric.buildService(CarService.class).create();
        platform.admit("C7", 0);

        // CollisionSensor's broadcast (VendorConfig.gsensorUploadPic is on by default).
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.car.gsensor.getoncar"));
        for (int i = 0; i < 2; i++) {
            byte[] body = platform.nextMedia();
            assertEquals(4, body[6]); // event 4
            assertEquals(2, body[7]); // the rear camera
            assertEquals((byte) 0xD8, body[37]); // a JPEG after the 28-byte location
        }
    }

    @Test
    public void theSosKeyAlarmsUntilThePlatformConfirms() throws Exception {
        platform = LocalPlatform.forService();
        VendorConfig.gpsInterval = 3600;
        Robolectric.buildService(CarService.class).create();
        platform.admit("C7", 0);
        platform.next(0x0200);

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.car.sos"));
        assertEquals(1, platform.next(0x0200).body[3] & 1);
        platform.send(0x8203, new byte[]{0, 0, 0, 0, 0, 1});
        assertEquals(0, platform.next(0x0200).body[3] & 1);
    }
}
