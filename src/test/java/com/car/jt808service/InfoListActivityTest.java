/*
 * Drives InfoListActivity under Robolectric against rows written straight into the message table.
 * freshDatabase clears MessageDbHelper's static instance before each test, so the database belongs
 * to that test's application. store inserts the rows, and awaitRows polls the adapter while
 * running the main looper, because the list loads off the main thread. Tests pick the list through
 * the "listType" extra, check the status dots set by a broadcast, and check that tapping an event
 * row sends it back to a LocalPlatform.
 */
package com.car.jt808service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.car.client.LocalPlatform;
import com.car.jt808service.service.CarService;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InfoListActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshDatabase() throws Exception {
        // the helper keeps the first context it saw; each test has a new application
        Field f = MessageDbHelper.class.getDeclaredField("instance");
        f.setAccessible(true);
        // The null target is correct for a static field.
        f.set(null, null);
    }

    /**
     * Writes one row with a fixed title and time 0. In these tests a 0x8300 row shows in list 3
     * and a 0x8301 row in list 4.
     */
    static void store(Application app, String msgid, String content) {
        ContentValues v = new ContentValues();
        v.put("msgid", msgid);
        v.put("title", "t");
        v.put("time", 0L);
        v.put("content", content);
        MessageDbHelper.getInstance(app).getWritableDatabase().insert("message", null, v);
    }

    /** The list loads on its own thread: waits until it shows n rows. */
    static void awaitRows(ListView list, int n) throws InterruptedException {
        // Up to 500 polls of 10 ms, about 5 s. Idling the main looper runs the adapter updates
        // posted by the loader thread.
        for (int i = 0; i < 500 && list.getAdapter().getCount() != n; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Asserting after the loop makes a timeout fail with the actual row count.
        assertEquals(n, list.getAdapter().getCount());
    }

    private ActivityController<InfoListActivity> open(int listType) {
        // listType picks the rows: 3 shows only the 0x8300 text, and 0 shows both stored rows.
        Intent i = new Intent(app, InfoListActivity.class).putExtra("listType", listType);
        return Robolectric.buildActivity(InfoListActivity.class, i).setup();
    }

    @Test
    public void listsTextsThenAllAfterANewIntent() throws Exception {
        store(app, "0x8300", "{\"content\":\"hello\"}");
        store(app, "0x8301", "{\"eventid\":7,\"content\":\"jam\"}");
        ActivityController<InfoListActivity> c = open(3);
        ListView list = c.get().findViewById(R.id.listview);
        awaitRows(list, 1);
        // The row shows the content field of the stored JSON, not the raw string.
        assertEquals("hello", list.getAdapter().getItem(0));

        // two quick refreshes: the shown row stays while the loads wait on the database, and is
        // there once after them
        SQLiteDatabase db = MessageDbHelper.getInstance(app).getWritableDatabase();
        // Holding the write transaction until the finally block keeps the refresh loads from
        // finishing while the count is checked.
        db.beginTransaction();
        try {
            c.get().findViewById(R.id.refresh_button).performClick();
            c.get().findViewById(R.id.refresh_button).performClick();
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, list.getAdapter().getCount());
        } finally {
            db.endTransaction();
        }
        Thread.sleep(200);
        awaitRows(list, 1);
        assertEquals("hello", list.getAdapter().getItem(0));

        // The new intent with listType 0 must replace the type 3 list, so both rows appear.
        c.pause().newIntent(new Intent().putExtra("listType", 0)).resume();
        awaitRows(list, 2);
    }

    @Test
    public void statusShowsTheBroadcastDots() {
        // listType 2 shows the status panel.
        ActivityController<InfoListActivity> c = open(2);
        InfoListActivity a = c.get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.status_layout).getVisibility());
        // Both extras report healthy, so the GPS dot and the second-server dot turn green.
        app.sendBroadcast(new Intent("com.car.905status").putExtra("ip2Offline", false).putExtra("gpsReady", true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(R.drawable.point_green, shadowOf(a.findViewById(R.id.gps_status_view).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.point_green, shadowOf(a.findViewById(R.id.ip2_status_view).getBackground()).getCreatedFromResId());
        // no camera app: red
        assertEquals(R.drawable.point_red, shadowOf(a.findViewById(R.id.camera_status_view).getBackground()).getCreatedFromResId());

        // leaving within a second of a refresh
        a.findViewById(R.id.refresh_button).performClick();
        // The activity is destroyed less than a second after the refresh; idling afterwards runs
        // any callback still posted, and the test passes if nothing throws.
        c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void aTappedEventFromThePlatformIsSentAgain() throws Exception {
        try (LocalPlatform platform = LocalPlatform.forService()) {
            Robolectric.buildService(CarService.class).create();
            platform.admit("CODE", 0);
            // event set 0x8301: type 1, one event, id 7, "jam"
            platform.send(0x8301, new byte[]{1, 1, 7, 3, 'j', 'a', 'm'});
            // Waits for the service's 0x0001 answer before the list opens, so the event set has
            // been handled.
            platform.next(0x0001);

            ListView list = open(4).get().findViewById(R.id.listview);
            awaitRows(list, 1);
            assertEquals("事件id：7  事件内容：jam", list.getAdapter().getItem(0));
            // The click must send message 0x0301 whose first body byte is the event id 7.
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            assertEquals(7, platform.next(0x0301).body[0]);
        }
    }
}
