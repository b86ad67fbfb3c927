package com.car.dvr;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.car.camera.ICameraManager;

/**
 * STAND-IN for the camera (DVR) app's binder service, which these machines lack: the service that
 * com.car.camera.CameraServiceImpl binds as component com.car.dvr/com.car.dvr.CameraService
 * (descriptor com.car.common.ICameraManagerService). It answers what that client asks: the camera
 * list (the names given to the constructor, comma-separated, e.g. "A,B") and start/stop recording,
 * which set the recording state that isRecording reports (no video is made: there is no camera).
 * The interface's other calls have no caller in the app and fail with a RemoteException.
 * <p>
 * Under Robolectric, register it as the bound service and make the package known, e.g.
 * {@code shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.car.dvr",
 * "com.car.dvr.CameraService"), new CameraManagerService("A", "B"))} and
 * {@code shadowOf(app.getPackageManager()).installPackage(info for "com.car.dvr")}.
 */
public class CameraManagerService extends ICameraManager.Stub {
    private static final String TAG = "CameraManagerService";
    private final String cameras;
    private volatile boolean recording;

    public CameraManagerService(String... cameras) {
        this.cameras = String.join(",", cameras);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public String getCameraList() {
        return cameras;
    }

    @Override
    public void startRecording() {
        recording = true;
        Log.i(TAG, "recording started on " + cameras);
    }

    @Override
    public void stopRecording() {
        recording = false;
        Log.i(TAG, "recording stopped");
    }

    @Override
    public boolean isRecording() {
        return recording;
    }

    private static RemoteException notOffered(String call) {
        return new RemoteException(call + " is not offered by the camera service stand-in");
    }

    @Override
    public String getCameraInfo(String name) throws RemoteException {
        throw notOffered("getCameraInfo");
    }

    @Override
    public String getCameraInfoByFlag(String name, boolean flag) throws RemoteException {
        throw notOffered("getCameraInfoByFlag");
    }

    @Override
    public String getCameraPath(String name) throws RemoteException {
        throw notOffered("getCameraPath");
    }

    @Override
    public String getCameraPathByFlag(String name, boolean flag) throws RemoteException {
        throw notOffered("getCameraPathByFlag");
    }

    @Override
    public String getCameraStatus(String name) throws RemoteException {
        throw notOffered("getCameraStatus");
    }

    @Override
    public String getCameraStatusByFlag(String name, boolean flag) throws RemoteException {
        throw notOffered("getCameraStatusByFlag");
    }

    @Override
    public boolean isCameraEnabled(int id) throws RemoteException {
        throw notOffered("isCameraEnabled");
    }

    @Override
    public String queryCameraInfo(String name, String key, boolean flag) throws RemoteException {
        throw notOffered("queryCameraInfo");
    }

    @Override
    public void setCameraResolution(String name, int width, int height) throws RemoteException {
        throw notOffered("setCameraResolution");
    }

    @Override
    public int getCameraIdByName(String name) throws RemoteException {
        throw notOffered("getCameraIdByName");
    }
}
