package com.car.log;

import android.os.SystemProperties;

/**
 * The device's system properties (persist.*, sys.*, ro.*), read and written through
 * android.os.SystemProperties.
 */
public final class SystemProps {

    private SystemProps() {
    }

    public static String get(String key, String def) {
        return SystemProperties.get(key, def);
    }

    public static int get(String key, int def) {
        return SystemProperties.getInt(key, def);
    }

    public static void set(String key, String value) {
        SystemProperties.set(key, value);
    }
}
