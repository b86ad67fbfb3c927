/*
 * Runs as an unbound Android service that feeds power, network and control broadcasts into the
 * JT808 singleton. onCreate initialises JT808 before anything calls getInstance. It then registers
 * one receiver for battery, connectivity and three custom actions, and seeds the ignition state
 * from the sticky battery intent. The receiver forwards only real transitions, compared against
 * the accOn and networkConnected fields. onDestroy unregisters the receiver and force-releases the
 * wake lock.
 */
package com.car.jt808service.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.IBinder;
import android.util.Log;

import com.car.log.Logger;
import com.car.log.TimedWakeLock;

public class CarService extends Service {

    /**
     * Created in onCreate with a 300000 ms value. It is given a 10000 ms timeout and set held
     * again each time the watchdog is fed.
     */
    TimedWakeLock watchDog;

    boolean networkConnected = false;
    /**
     * Starts true so that a first battery broadcast reporting charging is not seen as a change.
     * onCreate overwrites it from the sticky battery intent.
     */
    boolean accOn = true;

    public static boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager connectivity =  (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity != null) {
                NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    Log.d("jt808_Service", networkInfo.getTypeName() + " return network connected.");
                    return true;
                }
            }
        } catch (Exception e) {
            Log.w("CarSvc_NetCheck", "isConnected error", e);
        }
        return false;
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // External power stands for ignition here. Charging or full counts as on; every
                // other status, including the -1 default, counts as off.
                boolean acc = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
                if (accOn != acc) {
                    accOn = acc;
                    Logger.error("jt808_Service", "recv broadcast, isACCOn = " + acc);
                    JT808.getInstance().setAccOn(acc);
                    // On a switch to off, the lock gets a 10000 ms timeout and is set held, then
                    // JT808's watchdog is fed. These are the same steps as the feeddog action
                    // below.
                    if (!acc) {
                        watchDog.setTimeout(10000L);
                        watchDog.setHeld(true);
                        JT808.getInstance().feedDog();
                    }
                }
            } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                boolean connected = isNetworkConnected(getApplicationContext());
                // networkConnected starts false, so the first broadcast that finds a connection
                // triggers a reconnect. A drop only updates the field.
                if (connected != networkConnected) {
                    if (connected) {
                        JT808.getInstance().reconnect();
                    }
                    networkConnected = connected;
                }
            } else if (intent.getAction().equals("com.car.feeddog")) {
                watchDog.setTimeout(10000L);
                watchDog.setHeld(true);
                JT808.getInstance().feedDog();
            } else if (intent.getAction().equals("com.jt808.reconnect")) {
                JT808.getInstance().reconnect();
            } else if (intent.getAction().equals("com.car.satellites")) {
                int count = intent.getIntExtra("count", 0);
                JT808.getInstance().setSatelliteCount(count);
            }
        }
    };

    public CarService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("jt808_Service", "onCreate");
        JT808.init(this);
        watchDog = new TimedWakeLock(getApplicationContext(), 300_000L, "jt808");

        // acc开关，电池充电状态，网络连接状态变化监听
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("com.car.feeddog");
        filter.addAction("com.jt808.reconnect");
        filter.addAction("com.car.satellites");
        // Because the battery action is sticky, registering returns the last battery intent at
        // once, if there is one. This gives the starting ignition state without waiting for the
        // next broadcast.
        Intent battery = registerReceiver(receiver, filter );
        if (battery != null && battery.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
            // Here any nonzero plugged source means on, whereas the receiver decides by charging
            // status. The two tests can disagree, and the receiver's next change check uses its
            // own rule.
            accOn = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
            Logger.error("jt808_Service", "onCreate found isACCOn = " + accOn);
        }
        // JT808 is told the starting state even when no sticky intent came back, in which case the
        // initial true is sent.
        JT808.getInstance().setAccOn(accOn);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        watchDog.forceRelease();
        super.onDestroy();
    }

}
