/*
 * Checks that CameraServiceImpl binds to the service of the installed com.car.dvr package and
 * forwards the camera list and the record start and stop calls to it.
 */
package com.car.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.car.dvr.CameraManagerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraServiceImplTest {

    @Test
    public void bindsTheCameraAppListsCamerasAndRecords() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo dvrPackage = new PackageInfo();
        dvrPackage.packageName = "com.car.dvr";
        // The package must be installed, or the package manager would not find it.
        shadowOf(app.getPackageManager()).installPackage(dvrPackage);
        CameraManagerService dvr = new CameraManagerService("front", "rear");
        // Robolectric hands dvr back as the bound service for any bind to this component.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.car.dvr", "com.car.dvr.CameraService"), dvr);

        CameraServiceImpl camera = new CameraServiceImpl(app);
        // Binding completes on the main looper, so idling it connects the service before the calls
        // below.
        shadowOf(Looper.getMainLooper()).idle();

        // The two names given to the service come back joined by a comma.
        assertEquals("front,rear", camera.getCameraList());
        camera.startRecording();
        assertTrue(dvr.isRecording());
        camera.stopRecording();
        assertFalse(dvr.isRecording());
    }
}
