/*
 * Exercises MainActivity's settings screen: loading host and port from the "jt808" shared
 * preferences, showing log lines and the version, saving servers on Apply, limits when
 * JT808.lockConfig is set, and the password dialog. Apply ends with System.exit on another thread,
 * so apply() installs a SecurityManager that refuses the exit and releases a latch. After each
 * test, unbindLogView clears the static TextViewLogger view and closes the platform if one was
 * started.
 */
package com.car.jt808service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.car.client.LocalPlatform;
import com.car.jt808service.ftp.TextViewLogger;
import com.car.jt808service.service.CarService;
import com.car.jt808service.service.JT808;
import com.car.jt808service.service.VendorConfig;
import com.car.log.Logger;
import com.car.log.SystemProps;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Set only by tests that need a platform; otherwise it stays null, which unbindLogView checks.
     */
    private LocalPlatform platform;

    /** The log view is static: the service threads of later tests must not append to this test's view; the platform closes. */
    @After
    public void unbindLogView() throws Exception {
        Field view = TextViewLogger.class.getDeclaredField("logView");
        view.setAccessible(true);
        view.set(null, null);
        if (platform != null) {
            platform.close();
        }
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("jt808", Context.MODE_PRIVATE);
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(MainActivity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /** Apply ends with System.exit on its own thread: the exit is refused here and awaited. */
    private static void apply(MainActivity a) throws InterruptedException {
        final CountDownLatch exit = new CountDownLatch(1);
        // Kept so the finally block can put it back whether or not the exit arrives.
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Allows every other check, so that only exit is intercepted.
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkPermission(Permission perm, Object context) { }
            @Override public void checkExit(int status) {
                exit.countDown();
                // Throwing stops the exit. The exception is raised on Apply's thread, not on the
                // test thread.
                throw new SecurityException("exit refused by the test");
            }
        });
        try {
            a.findViewById(R.id.btn_Submit).performClick();
            // False, and so a failure, if no exit is tried within ten seconds.
            assertTrue(exit.await(10, TimeUnit.SECONDS));
        } finally {
            System.setSecurityManager(old);
        }
        // Apply also finishes the activity.
        assertTrue(a.isFinishing());
    }

    @Test
    public void opensWithTheSettingsAndShowsTheVersion() {
        // Written before the activity is built, so it reads them when it is created.
        prefs().edit().putString("host", "127.0.0.1").putInt("port", 7611).apply();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.sace).getVisibility());
        assertEquals("127.0.0.1", text(a, R.id.host1));
        assertEquals("7611", text(a, R.id.port1));
        assertEquals(String.valueOf(VendorConfig.portBak), text(a, R.id.portBak));
        assertEquals(VendorConfig.getTerminalModule(a), text(a, R.id.module));

        // The line reaches the log view as tag:message only after the main looper runs.
        Logger.info("jt808", "hello");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(a, R.id.logText).contains("jt808:hello"));

        shadowOf(a).clickMenuItem(R.id.version);
        // The version menu item toasts the version name.
        assertEquals("1.0", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void applyWritesTheServersUnlessLocked() throws Exception {
        platform = LocalPlatform.forService();
        // commit writes at once, so the removal is stored before the activity reads the
        // preferences.
        prefs().edit().remove("host").remove("port").commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(a, R.id.host1, "127.0.0.1");
        // The platform's own port, so that the service started at the end connects to it.
        type(a, R.id.port1, String.valueOf(platform.port()));
        type(a, R.id.host2, "");
        type(a, R.id.port2, "");
        apply(a);
        assertEquals("127.0.0.1", prefs().getString("host", null));
        assertEquals(platform.port(), prefs().getInt("port", 0));
        // an empty host is saved empty, an empty port2 as 0
        assertEquals("", prefs().getString("host2", null));
        assertEquals(0, prefs().getInt("port2", -1));

        prefs().edit().putInt("port2", 7612).apply();
        // While locked, the asserts below show host and port2 unchanged but portBak saved.
        JT808.lockConfig = true;
        try {
            a = Robolectric.buildActivity(MainActivity.class).setup().get();
            type(a, R.id.host1, "localhost");
            type(a, R.id.port2, "");
            type(a, R.id.portBak, "7613");
            apply(a);
        } finally {
            JT808.lockConfig = false;
        }
        assertEquals("127.0.0.1", prefs().getString("host", null));
        assertEquals(7612, prefs().getInt("port2", 0));
        assertEquals(7613, prefs().getInt("portbak", 0));

        // the service of the restarted process connects where Apply pointed it
        platform.serve();
        Robolectric.buildService(CarService.class).create();
        platform.next(0x0100);
    }

    private static MainActivity enterPassword(String key) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The form stays hidden until the dialog's password is accepted.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.sace).getVisibility());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.PW)).setText(key);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test
    public void passwordShowsTheFormOrFinishes() {
        String key = VendorConfig.defaultKey;
        // VendorConfig.defaultKey is put back in finally, so later tests see the value it had
        // before.
        SystemProps.set("persist.808.password", "4321");
        try {
            MainActivity a = enterPassword("4321");
            assertEquals(View.VISIBLE, a.findViewById(R.id.sace).getVisibility());
            assertFalse(a.isFinishing());

            // A wrong password finishes the activity and toasts the password error.
            a = enterPassword("1234");
            assertTrue(a.isFinishing());
            assertEquals(a.getString(R.string.password_error), ShadowToast.getTextOfLatestToast());
        } finally {
            VendorConfig.defaultKey = key;
        }
    }
}
