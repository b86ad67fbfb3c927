/*
 * Keeps the JT808 authentication code together with the terminal id it was issued for, in one
 * private SharedPreferences file. The two values are kept consistent. A stored code is handed back
 * only when the same terminal id is asked for, and saving a different terminal id blanks the code,
 * so a new id needs a fresh code before it can authenticate. Errors are logged and reads then fall
 * back to "".
 */
package com.car.jt808service.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.car.log.Logger;

public final class AuthStorage {

    private static String prefsName = "jt808v3";

    static void saveAuthCode(Context context, String authCode, String tid) {
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
            editor.putString("authcode", authCode);
            editor.putString("terminalid", tid);
            editor.apply();
        } catch (Exception e) {
            Logger.info("jt808Storage", "saveAuthCode error:" + e);
        }
    }

    static String loadAuthCode(Context context, String tid) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            String savedTid = prefs.getString("terminalid", "");
            // A code saved under another terminal id is never returned; "" tells the caller there
            // is no usable code for this id.
            if (!savedTid.equals(tid)) return "";
            String authCode = prefs.getString("authcode", "");
            if (!authCode.isEmpty()) return authCode;
        } catch (Exception e) {
            Logger.info("jt808Storage", "loadAuthCode error:" + e);
        }
        return "";
    }

    public static void saveTerminalId(Context context, String tid) {
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
            // The old id is read before writing. On a change, for example "A" to "B", the auth
            // code is emptied in the same apply, so a code never outlives the id it belongs to.
            if (!loadTerminalId(context).equals(tid)) editor.putString("authcode", "");
            editor.putString("terminalid", tid);
            editor.apply();
        } catch (Exception e) {
            Logger.info("jt808Storage", "saveTerminalId error:" + e);
        }
    }

    public static String loadTerminalId(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            String savedTid = prefs.getString("terminalid", "");
            if (!savedTid.isEmpty()) return savedTid;
        } catch (Exception e) {
            Logger.info("jt808Storage", "loadTerminalId error:" + e);
        }
        return "";
    }
}
