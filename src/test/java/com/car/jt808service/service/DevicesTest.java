/*
 * Starts CarService with device hooks attached and follows each device's effect to the
 * LocalPlatform or to system properties. One test feeds a taximeter trip record through a
 * pseudo-terminal and expects a 0x0B05 upload, then sends 0x8804 and watches the camera app's
 * service start and stop recording. The other answers the VIN request on a CAN bus, turns ACC on
 * through a battery broadcast, and sends accelerometer readings that should leave a rear photo in
 * basePath/getoncar. setUp starts the platform; tearDown restores VendorConfig.clientId and closes
 * the platform.
 */
package com.car.jt808service.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.car.canbus.CanBus;
import com.car.canbus.CanFrame;
import com.car.canbus.cartype.CarTypeConfig;
import com.car.canbus.changcheng.ChangChengReader;
import com.car.client.LocalPlatform;
import com.car.dvr.CameraManagerService;
import com.car.log.SystemProps;
import com.car.serialport.Pty;
import com.car.serialport.TaximeterManager;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The car's devices as CarService's JT808 starts and joins them (J16, J18, J20, J23). */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Saved so that tearDown can restore the static after a test changes it.
     */
    private final int clientId = VendorConfig.clientId;
    private LocalPlatform platform;

    @Before
    public void setUp() throws Exception {
        platform = LocalPlatform.forService();
    }

    @After
    public void tearDown() throws Exception {
        VendorConfig.clientId = clientId;
        platform.close();
    }

    /**
     * Advances the main looper's clock by millis and runs the delayed tasks that fall due in that
     * time.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void aTripRecordOfTheTaximeterReachesThePlatformAndA8804RecordsThroughTheCameraApp() throws Exception {
        PackageInfo dvrPackage = new PackageInfo();
        dvrPackage.packageName = "com.car.dvr";
        // The camera package must look installed and its service bindable before the service can
        // record through it.
        shadowOf(app.getPackageManager()).installPackage(dvrPackage);
        CameraManagerService dvr = new CameraManagerService("A", "B");
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.car.dvr", "com.car.dvr.CameraService"), dvr);
        // The taximeter: a pseudo-terminal whose path the service opens for client 1001.
        Pty meter = new Pty();
        Field devicePath = TaximeterManager.class.getDeclaredField("devicePath");
        devicePath.setAccessible(true);
        // The static path is set before the service starts, so the service opens the pty.
        devicePath.set(null, meter.path);
        VendorConfig.clientId = 1001;
        try {
            Robolectric.buildService(CarService.class).create();
            platform.admit("C1", 0);
            platform.next(0x0200);

            // J16: trip record E8 (55 AA, length, 02 75, function, 69 bytes, check, 55 AA) -> 0x0B05
            byte[] trip = new byte[80];
            trip[0] = 0x55;
            trip[1] = (byte) 0xAA;
            trip[3] = 73;
            trip[4] = 0x02;
            trip[5] = 0x75;
            trip[7] = (byte) 0xE8;
            trip[76] = 34;
            trip[78] = 0x55;
            trip[79] = (byte) 0xAA;
            meter.write(trip);
            byte[] record = platform.next(0x0B05).body;
            assertEquals(34, record[record.length - 1]); // the record ends with the meter's trip data

            // J23: 0x8804 (start, 5 s) records through the camera app until the time is up
            platform.send(0x8804, new byte[]{1, 0, 5, 0, 0});
            // The service's 0x0800 message comes before recording is polled.
            platform.next(0x0800);
            // Up to 100 polls of 20 ms of real time, because recording starts on another thread.
            for (int i = 0; i < 100 && !dvr.isRecording(); i++) {
                Thread.sleep(20);
            }
            assertTrue(dvr.isRecording());
            Thread.sleep(200);
            // Five seconds of looper time let the requested recording time run out.
            idle(5000);
            assertFalse(dvr.isRecording());
        } finally {
            meter.close();
        }
    }

    @Test
    public void aVinAnsweredOnTheCanBecomesTheCarIdAndAJoltTakesTheGetOnCarPhoto() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        SystemProps.set("persist.cartype", "18款H6S国五6MT");
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)); // the car starts with ACC off
        Robolectric.buildService(CarService.class).create();
        JT808 service = JT808.getInstance();
        // What init does when /sys/class/net/can0 exists; this machine has no can0.
        service.canBus = new CanBus(app, "can0");
        service.canBus.openDevice();
        // The engine ECU on the CAN stand-in answers the OBD-II VIN request in three frames.
        CanBus ecu = new CanBus(app, "can0");
        ecu.openDevice();
        ecu.addListener(frame -> {
            // A first frame 0x10 0x14 announces 20 bytes: 49 02 01 plus the 17 VIN characters. The
            // request to 0x7E0 then gets the two consecutive frames 0x21 and 0x22, which carry 7
            // characters each after the 3 in the first frame.
            if (frame.id == 0x7DF) {
                ecu.sendFrame(new CanFrame(0x7E8, 8, new byte[]{0x10, 0x14, 0x49, 2, 1, 'L', 'G', 'W'}));
            } else if (frame.id == 0x7E0) {
                ecu.sendFrame(new CanFrame(0x7E8, 8, new byte[]{0x21, 'E', 'E', '4', 'F', 'E', '8', 'J'}));
                ecu.sendFrame(new CanFrame(0x7E8, 8, new byte[]{0x22, 'H', '1', '2', '3', '4', '5', '6'}));
            }
        });
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(new Location(LocationManager.GPS_PROVIDER));
        // ACC on (the battery charges): the service asks for the VIN.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        // Up to 100 steps of 100 ms of looper time, until the service writes sys.vin.
        for (int i = 0; i < 100 && SystemProps.get("sys.vin", "").isEmpty(); i++) {
            idle(100);
        }
        assertEquals("LGWEE4FE8JH123456", SystemProps.get("sys.vin", ""));
        assertEquals("LGWEE4FE8JH123456", service.getCarId());
        ecu.closeDevice();
        service.canBus.closeDevice();
        idle(100);
        // The car type was set from persist.cartype. The static type and the reader model are
        // reset afterwards, so later tests start from UNKNOWN.
        assertEquals(CarTypeConfig.CHANGCHENG, CarTypeConfig.carType);
        CarTypeConfig.carType = CarTypeConfig.UNKNOWN;
        ChangChengReader.model = "";

        // J20: a jolt while the car stands -> "com.car.gsensor.getoncar" -> the rear photo in basePath/getoncar
        new File(JT808.basePath).mkdirs(); // the camera app's recordings folder
        // A rise to 11 between two 9.8 readings on the z axis.
        for (float g : new float[]{9.8f, 11f, 9.8f}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, g}).build());
        }
        File folder = new File(JT808.basePath, "getoncar");
        // Polls until the folder holds a file, advancing the looper and giving the camera thread
        // real time.
        for (int i = 0; i < 100 && (folder.list() == null || folder.list().length == 0); i++) {
            idle(100);
            Thread.sleep(20);
        }
        assertTrue(folder.list()[0].startsWith("B")); // the rear camera's picture
    }
}
