/*
 * Binds to the camera service in the com.car.dvr package and forwards start recording, stop
 * recording and camera-list requests through ICameraManager. The constructor binds only when that
 * package is installed; each bindService call arms a 5 s message 1 on the main-looper
 * ServiceHandler, which rebinds while service is still null. ServiceConn sets service on connect
 * and clears it on disconnect, arming the same retry. Public calls check service first and log and
 * return when it is null.
 */
package com.car.camera;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import pririmex.cn.live.LiveUrlManager;

/**
 * Client that binds to the DVR camera service and forwards recording requests to it
 */
public final class CameraServiceImpl extends CameraBase {
    private Context context;
    private ServiceConn connection = new ServiceConn();

    /**
     * Null until onServiceConnected and again after a disconnect; every public call and the retry
     * handler test it.
     */
    ICameraManager service;

    /**
     * Uses the main looper, so retries run on the main thread whichever thread built this object.
     */
    Handler handler = new ServiceHandler();

    public CameraServiceImpl(Context context) {
        this.context = context;
        // Without the package no bind and no retry happen, so service stays null for this object's
        // life.
        if (LiveUrlManager.isPackageInstalled(this.context, "com.car.dvr")) {
            bindService();
            return;
        }
        Log.w("CameraServiceImpl", "CameraServiceImpl: not install DVR!");
    }

    final class ServiceHandler extends Handler {
        private CameraServiceImpl owner = CameraServiceImpl.this;

        ServiceHandler() { super(Looper.getMainLooper()); }

        @Override
        public final void handleMessage(Message message) {
            // Codes other than 1 go to the base Handler; case 1 leaves the switch and runs the
            // retry below.
            switch (message.what) {
                default:
                    super.handleMessage(message);
                    return;
                case 1:
            }
            // Retry binding until the service is connected
            removeMessages(1);
            // Still disconnected: bindService posts the next 5 s check, so binding repeats every 5
            // s; once connected nothing is posted and the chain stops.
            if (this.owner.service == null) {
                this.owner.bindService();
                return;
            }
            Log.d("CameraServiceImpl", "Service is avaliable:" + this.owner.service);
        }
    }

    final class ServiceConn implements ServiceConnection {
        private CameraServiceImpl owner = CameraServiceImpl.this;

        ServiceConn() {
        }

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            this.owner.service = ICameraManager.Stub.asInterface(iBinder);
            Log.d("CameraServiceImpl", "ServiceConnected: " + componentName);
            // Cancels the pending check; with service set it would only have logged.
            this.owner.handler.removeMessages(1);
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Log.d("CameraServiceImpl", "Servic disconnected: " + componentName);
            // Clearing service makes public calls skip the remote, and the 5 s message then drives
            // bindService until it reconnects.
            this.owner.service = null;
            this.owner.handler.removeMessages(1);
            this.owner.handler.sendEmptyMessageDelayed(1, 5000);
        }
    }

    /**
     * The bind result only picks the log line; a 5 s check is armed either way, so a failed bind
     * is retried too.
     */
    final void bindService() {
        Log.i("CameraServiceImpl", "bindService: ");
        Intent intent = new Intent("com.car.dvr.CameraService");
        intent.setComponent(new ComponentName("com.car.dvr", "com.car.dvr.CameraService"));
        intent.putExtra("from_outside", true);
        if (!this.context.bindService(intent, this.connection, Context.BIND_AUTO_CREATE)) {
            Log.d("CameraServiceImpl", "Bind ICameraService failed, try later.");
        } else {
            Log.d("CameraServiceImpl", "Bind ICameraService OK, wait connection...");
        }
        // Removing first keeps at most one message 1 pending, so repeated binds never stack
        // checks.
        this.handler.removeMessages(1);
        this.handler.sendEmptyMessageDelayed(1, 5000);
    }

    public final void startRecording() {
        // Requests made while disconnected are dropped; nothing here stores or replays them.
        if (this.service == null) {
            Log.d("CameraServiceImpl", "startRecording null service, request later");
            return;
        }
        try {
            Log.d("CameraServiceImpl", "startRecording now");
            // A RemoteException from the service is logged and swallowed, so the caller never sees
            // the failure.
            this.service.startRecording();
            return;
        } catch (RemoteException e) {
            Log.e("CameraServiceImpl", "startRecording Exception: ", e);
        }
    }

    public final void stopRecording() {
        if (this.service == null) {
            Log.d("CameraServiceImpl", "stopRecording null service, request later");
            return;
        }
        try {
            Log.d("CameraServiceImpl", "stopRecording now");
            this.service.stopRecording();
            return;
        } catch (RemoteException e) {
            Log.e("CameraServiceImpl", "stopRecording Exception: ", e);
        }
    }

    public final String getCameraList() {
        // Stays as initialised when service is null or the call throws, so both cases give the
        // same result.
        String cameraList = "";
        if (this.service == null) {
            Log.d("CameraServiceImpl", "getCameraList null service, request later");
        } else {
            try {
                Log.d("CameraServiceImpl", "getCameraList now");
                cameraList = this.service.getCameraList();
            } catch (RemoteException e) {
                Log.e("CameraServiceImpl", "getCameraList Exception: ", e);
            }
        }
        return cameraList;
    }
}
