package com.car.jt808service.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import com.car.client.LocalPlatform;
import com.car.jt808service.InfoListActivity;
import com.car.jt808service.MessageDbHelper;
import com.car.jt808service.R;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The platform's commands of jobs J4, J6-J9, answered by CarService's JT808 over a local socket. */
@RunWith(RobolectricTestRunner.class)
public class PlatformCommandsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalPlatform platform;

    @After
    public void tearDown() throws Exception {
        platform.close();
    }

    private int send(int msgId, int... body) throws Exception {
        byte[] bytes = new byte[body.length];
        for (int i = 0; i < body.length; i++) {
            bytes[i] = (byte) body[i];
        }
        return platform.send(msgId, bytes);
    }

    /** Runs the main looper until the terminal sends msgId; other frames are skipped. */
    private ByteBuffer next(int msgId) throws Exception {
        return ByteBuffer.wrap(platform.next(msgId).body);
    }

    /** The 0x0001 answer to the platform message of that seq: its result. */
    private int answer(int reqSeq, int msgId) throws Exception {
        ByteBuffer body = next(0x0001);
        assertEquals(reqSeq, body.getShort() & 0xffff);
        assertEquals(msgId, body.getShort() & 0xffff);
        return body.get();
    }

    /** What InfoListActivity shows for that list type. */
    private Object shownRow(int listType) throws Exception {
        Intent intent = new Intent(app, InfoListActivity.class).putExtra("listType", listType);
        ListView list = Robolectric.buildActivity(InfoListActivity.class, intent).setup().get().findViewById(R.id.listview);
        for (int i = 0; i < 500 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return list.getAdapter().getItem(0);
    }

    /** The 0x0104 answer to the request of that seq: each parameter's value bytes as text. */
    private Map<Integer, String> params(int reqSeq) throws Exception {
        ByteBuffer body = next(0x0104);
        assertEquals(reqSeq, body.getShort() & 0xffff);
        Map<Integer, String> values = new HashMap<>();
        for (int n = body.get(); n > 0; n--) {
            int id = body.getInt();
            byte[] value = new byte[body.get()];
            body.get(value);
            values.put(id, new String(value, StandardCharsets.ISO_8859_1));
        }
        return values;
    }

    @SuppressWarnings("unchecked")
    private Map<Integer, ?> regions() throws Exception {
        Field field = JT808.UploadHelper.class.getDeclaredField("regions");
        field.setAccessible(true);
        return (Map<Integer, ?>) field.get(JT808.getUploadHelper());
    }

    @Test
    public void answersThePlatformsCommands() throws Exception {
        platform = LocalPlatform.forService();
        Field db = MessageDbHelper.class.getDeclaredField("instance");
        db.setAccessible(true);
        db.set(null, null);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.230416);
        here.setLongitude(121.473701);
        Robolectric.buildService(CarService.class).create();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        platform.admit("CODE", 0);

        // J6: the report interval (0x0029) and the plate (0x0083) set, then asked for
        int s = send(0x8103, 2, 0, 0, 0, 0x29, 4, 0, 0, 0, 45, 0, 0, 0, 0x83, 3, 'A', 'B', '7');
        assertEquals(0, answer(s, 0x8103));
        Map<Integer, String> asked = params(send(0x8106, 2, 0, 0, 0, 0x83, 0, 0, 0, 0x29));
        assertEquals(2, asked.size());
        assertEquals("\0\0\0-", asked.get(0x29));
        assertEquals("AB7", asked.get(0x83));
        assertEquals("AB7", JT808.getInstance().getCarId());
        Map<Integer, String> all = params(send(0x8104));
        assertEquals("\0\0\0-", all.get(0x29));
        assertEquals("127.0.0.1", all.get(0x13));
        send(0x8107);
        next(0x0107);

        // J7: vehicle control answered 0x0500 with its seq
        s = send(0x8500, 1);
        assertEquals(s, next(0x0500).getShort() & 0xffff);

        // J4: 0x8201 answered 0x0201 with its seq and the position
        s = send(0x8201);
        ByteBuffer location = next(0x0201);
        assertEquals(s, location.getShort() & 0xffff);
        assertEquals(31230416, location.getInt(10));
        assertEquals(121473701, location.getInt(14));

        // J4: the platform's alarm event (0x9F04) comes back in a 0x0200 as the car alarm item 0x70
        s = send(0x9F04, 0, 0, 0, 9, 0x24, 1, 2, 3, 4, 5, 1, 0, 7, 2);
        assertEquals(0, answer(s, 0x9F04));
        ByteBuffer alarm;
        do {
            alarm = next(0x0200);
        } while (alarm.limit() < 40); // not a periodic report
        assertEquals(0x70, alarm.get(31));
        assertEquals(9, alarm.getInt(33));

        // an id the terminal does not know: result 3
        s = send(0x8303, 0, 0);
        assertEquals(3, answer(s, 0x8303));
        // 0x8804 command 0 is refused: one answer, result 3
        s = send(0x8804, 0, 0, 5, 0, 0);
        assertEquals(3, answer(s, 0x8804));

        // J9: two circles set (0x8600), one deleted by id, then all circles (0x8601 with no ids)
        s = send(0x8600, 0, 2, 0, 0, 0, 5, 0, 0, 1, 0xDC, 0x8F, 0x20, 7, 0x3D, 0x7A, 0x25, 0, 0, 0, 100,
                0, 0, 0, 6, 0, 0, 1, 0xDC, 0x8F, 0x20, 7, 0x3D, 0x7A, 0x25, 0, 0, 1, 0);
        assertEquals(0, answer(s, 0x8600));
        s = send(0x8601, 1, 0, 0, 0, 5);
        assertEquals(0, answer(s, 0x8601));
        assertEquals("[6]", regions().keySet().toString());
        s = send(0x8603, 1, 0, 0, 0, 6); // rectangle 6: the circle stays
        assertEquals(0, answer(s, 0x8603));
        assertEquals("[6]", regions().keySet().toString());
        s = send(0x8601, 0);
        assertEquals(0, answer(s, 0x8601));
        assertTrue(regions().isEmpty());

        // J8: a text and a question, stored where the info list reads them; the question answered
        send(0x8300, 0, 'h', 'i');
        s = send(0x8302, 0, 2, 'o', 'k', 1, 0, 3, 'y', 'e', 's', 2, 0, 2, 'n', 'o');
        ByteBuffer reply = next(0x0302);
        assertEquals(s, reply.getShort() & 0xffff);
        assertEquals("hi", shownRow(3));
        assertEquals("ok\n1 - yes\n2 - no", shownRow(5));
        assertTrue(ShadowLog.getLogsForTag("API").stream().noneMatch(log -> log.msg.startsWith("speak: ok"))); // no TTS flag

        // J12: a vendor-2 stream request (0x9101): its URL goes to the camera app only, its secret to no log
        int vendor = VendorConfig.vendor;
        VendorConfig.vendor = 2;
        platform.send(0x9101, ("\u0001\u000fbkt.cos.example\0\0\0\0\0\0" + "\u0003KID\u0003EPH\u0007SECRET9").getBytes());
        next(0x1101);
        VendorConfig.vendor = vendor;
        Intent living = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.car.camera.living".equals(i.getAction())).reduce((a, b) -> b).get();
        assertEquals("com.car.dvr", living.getPackage());
        assertTrue(living.getStringExtra("url").contains("/keysecret/SECRET9/"));
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("SECRET9")));

        // J7: terminal control 4 (reset) restarts the service, which connects again
        JT808 before = JT808.getInstance();
        send(0x8105, 4);
        platform.serve();
        LocalPlatform.Frame auth = platform.next(0x0102);
        assertTrue(JT808.getInstance() != before);
        platform.send(0x8001, new byte[]{(byte) (auth.seq >> 8), (byte) auth.seq, 0x01, 0x02, 0});

        // J7: terminal control 2 switches the terminal to the platform it names
        LocalPlatform other = new LocalPlatform();
        platform.send(0x8105, ("\u0002" + "0;;;;;127.0.0.1;" + other.port() + ";0;0").getBytes());
        other.serve();
        assertEquals(0x0102, other.next(0x0102).msgId);
        assertEquals(other.port(), app.getSharedPreferences("jt808", 0).getInt("port", 0));
        other.close();
    }
}
