package com.car.jt808service.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.car.client.LocalPlatform;
import com.car.dvr.CameraManagerService;
import com.car.jt808service.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README, "Start"), not a test: `mvn test` does not run it (-Dtest=StartLauncher does).
 * It does the host's part: the application (MyApplication) asks for CarService, which is created
 * with MainActivity through Robolectric's controllers; the device gets an IMEI as a phone would and
 * the camera app (the stand-in binder service from stubs/);
 * the "jt808" settings point at 127.0.0.1 and the port given as -Djt808.port. Then the main looper
 * runs until the process is stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class StartLauncher {

    @Test
    public void run() throws InterruptedException {
        Application app = LocalPlatform.device(System.getProperty("jt808.imei", "861234567890123"));
        PackageInfo dvr = new PackageInfo();
        dvr.packageName = "com.car.dvr";
        shadowOf(app.getPackageManager()).installPackage(dvr);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.car.dvr", "com.car.dvr.CameraService"), new CameraManagerService("A", "B"));
        app.getSharedPreferences("jt808", 0).edit().putString("host", "127.0.0.1").putInt("port", Integer.getInteger("jt808.port", 7611)).commit();
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(CarService.class, started).create();
        Robolectric.buildActivity(MainActivity.class).setup();
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}
