/*
 * Starts the car service under Robolectric as client 1002 with its serial path set to a
 * pseudo-terminal, then checks the relay both ways: bytes written on the line reach the platform
 * as a 0x0900 body after a leading 0x41, and a 0x8900 body from the platform reaches the line
 * without that first byte.
 */
package com.car.serialport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.car.client.LocalPlatform;
import com.car.jt808service.service.CarService;
import com.car.jt808service.service.VendorConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The HDTX relay between the serial line and the platform (client 1002), with the service running. */
@RunWith(RobolectricTestRunner.class)
public class HdtxSerialManagerTest {
    @Test
    public void lineBytesReachThePlatformAs0900AndA8900ReachesTheLine() throws Exception {
        try (LocalPlatform platform = LocalPlatform.forService(); Pty line = new Pty()) {
            int clientId = VendorConfig.clientId;
            VendorConfig.clientId = 1002; // JT808.init starts the relay of this client
            VendorConfig.props.setProperty("uartpath", line.path);
            Robolectric.buildService(CarService.class).create();
            platform.admit("C1", 0);
            platform.next(0x0200);

            // 0x7e here and 0x7d below are the frame flag and escape bytes of JT/T 808, so the
            // assertions also show that both pass the relay as plain data.
            line.write(new byte[] { 0x11, 0x22, 0x7e });
            assertArrayEquals(new byte[] { 0x41, 0x11, 0x22, 0x7e }, platform.next(0x0900).body);
            platform.send(0x8900, new byte[] { 0x41, 0x33, 0x7d, 0x44 });
            assertTrue(line.receives(new byte[] { 0x33, 0x7d, 0x44 }));
            VendorConfig.clientId = clientId;
        }
    }
}
