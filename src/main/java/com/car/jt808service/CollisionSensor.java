/*
 * Watches the accelerometer for short bursts of change in total acceleration and, when a burst
 * happens while the vehicle is stationary with ACC on and GPS ready, broadcasts a get-on-car
 * intent. start() must be called after construction to register for events. onSensorChanged then
 * runs a small state machine kept in the fields below. It reads shared state from JT808 (last
 * location, flags, timestamps) and can append raw magnitudes to JT808.pendingValues for upload.
 */
package com.car.jt808service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.car.jt808service.service.JT808;
import com.car.log.SystemProps;

import java.util.Date;

public final class CollisionSensor implements SensorEventListener {
    private SensorManager sensorManager;
    private Context context;
    private boolean sensing = true;

    @SuppressLint("WrongConstant")
    public CollisionSensor(Context context) {
        this.context = context;
        String recordParam = SystemProps.get("persist.accident.record.param", "20,20");
        String[] params = recordParam.split(",");

        sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
        this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void start() {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        this.sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Previous sample's magnitude ×10. -1 means no sample yet, which works as a sentinel because a
     * magnitude is never negative.
     */
    private int lastMagnitude = -1;
    /**
     * Consecutive samples whose delta is below 4. Three in a row end a burst and re-arm detection.
     */
    private int quietCount = 0;
    private int spikeCount = 0;
    private boolean reported = false;
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensing && sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float x = sensorEvent.values[0];
            float y = sensorEvent.values[1];
            float z = sensorEvent.values[2];

            float vector = (float) Math.sqrt(x * x + y * y + z * z);
            // Magnitude in m/s² scaled by 10 and truncated, so a device at rest reads about 98
            // (gravity) and one unit is 0.1 m/s².
            int value = (int) (vector * 10);
            if (SystemProps.get("persist.808.debug", 0) == 1) {
                Log.d("jt808_CollisionSensor", "onSensorChanged: value="+value);
            }
            if (SystemProps.get("persist.808.upgetoncarval", 0) == 1) {
                JT808.pendingValues.add(value);
            }

            // The first sample only seeds the baseline, since there is nothing to diff against
            // yet.
            if (lastMagnitude == -1) {
                lastMagnitude = value;
                return;
            }

            int delta = Math.abs(value - lastMagnitude);
            lastMagnitude = value;

            // Example: samples 98, 103, 98 give deltas 5 and 5, and the second spike makes
            // spikeCount 2 and fires. Spikes reset quietCount but not spikeCount, so two spikes
            // separated by fewer than three quiet samples still count as one burst.
            if (delta >= 4) {
                quietCount = 0;
                spikeCount++;
                if (spikeCount >= 2) {
                    // reported latches so one burst triggers at most one check. It clears only
                    // after three quiet samples in a row.
                    if(reported) return;
                    reported = true;

                    long time = System.currentTimeMillis();
                    // Stays -1 when no location has been stored, which fails the speed == 0 test
                    // below.
                    float speed = -1;
                    if (JT808.lastLocation != null) {
                        speed = JT808.lastLocation.getSpeed();
                    }
                    // Requires GPS ready, ACC on, exactly zero speed, more than 60 s since the
                    // last get-on-car event and more than 3 s since the last brake. Otherwise the
                    // reason is only logged.
                    if (JT808.gpsReady && JT808.accOn && speed == 0 && time - JT808.lastGetOnCarTime > 60000 && (time - JT808.lastBrakeTime) > 3000) {
                        Intent intent = new Intent("com.car.gsensor.getoncar");
                        context.sendBroadcast(intent);
                        if (SystemProps.get("persist.808.upgetoncarval",0) == 1) {
                            JT808.pendingValues.add(0xaa);
                            JT808.pendingValues.add(0xaa);
                            JT808.pendingValues.add(0xaa);
                        }
                    } else {
                        Log.d("jt808_CollisionSensor",
                                "onSensorChanged: mIsAccOn="+JT808.accOn+",mGpsReady="+JT808.gpsReady+", speed="+speed+", mLastGetOnCarTime= "+ JT808.timeFormat.format(new Date(JT808.lastGetOnCarTime))+", mLastBrakeTime= "+JT808.timeFormat.format(new Date(JT808.lastBrakeTime)));
                    }
                }
                return;
            }

            quietCount++;
            if (quietCount >= 3) {
                quietCount = 0;
                spikeCount = 0;
                reported = false;
            }
        }
    }
}
