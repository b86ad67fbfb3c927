/*
 * Starts CarService whenever this receiver gets any broadcast, since the intent's action is never
 * checked, then logs that the service was started.
 */
package com.car.jt808service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.car.jt808service.service.CarService;

public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, CarService.class));

        Log.i("jt808", "startService as received BootCompleted");
    }
}
