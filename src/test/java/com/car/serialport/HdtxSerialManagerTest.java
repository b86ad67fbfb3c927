package com.car.serialport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.car.client.EncoderGate;
import com.car.client.LocalPlatform;
import com.car.jt808service.service.CarService;
import com.car.jt808service.service.VendorConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The HDTX relay between the serial line and the platform (client 1002), with the service running. */
@RunWith(RobolectricTestRunner.class)
public class HdtxSerialManagerTest {
    @Test
    public void lineBytesReachThePlatformAs0900AndA8900ReachesTheLine() throws Exception {
        EncoderGate.open();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("861234567890123");
        try (LocalPlatform platform = new LocalPlatform(); Pty line = new Pty()) {
            app.getSharedPreferences("jt808", 0).edit().putString("host", "127.0.0.1").putInt("port", platform.port())
                    .putString("telnum", "013912345678").commit();
            VendorConfig.heartInterval = 3600;
            int clientId = VendorConfig.clientId;
            VendorConfig.clientId = 1002; // JT808.init starts the relay of this client
            VendorConfig.props.setProperty("uartpath", line.path);
            Robolectric.buildService(CarService.class).create();
            platform.serve();
            LocalPlatform.Frame register = platform.next(0x0100);
            platform.send(0x8100, new byte[] { (byte) (register.seq >> 8), (byte) register.seq, 0, 'C', '1' });
            LocalPlatform.Frame auth = platform.next(0x0102);
            platform.send(0x8001, new byte[] { (byte) (auth.seq >> 8), (byte) auth.seq, 0x01, 0x02, 0 });
            platform.next(0x0200);

            line.write(new byte[] { 0x11, 0x22, 0x7e });
            assertArrayEquals(new byte[] { 0x41, 0x11, 0x22, 0x7e }, platform.next(0x0900).body);
            platform.send(0x8900, new byte[] { 0x41, 0x33, 0x7d, 0x44 });
            assertTrue(line.receives(new byte[] { 0x33, 0x7d, 0x44 }));
            VendorConfig.clientId = clientId;
        }
    }
}
