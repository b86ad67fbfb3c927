/*
 * Starts CarService as soon as the application process is created, before any activity runs.
 */
package com.car.jt808service;

import android.app.Application;
import android.content.Intent;

import com.car.jt808service.service.CarService;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        startService(new Intent(this, CarService.class));
    }
}
