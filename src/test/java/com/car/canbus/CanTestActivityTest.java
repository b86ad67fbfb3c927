/*
 * Drives CanTestActivity through its buttons. It first clicks every button with no bus present. It
 * then injects an opened CanBus into the private canBus field by reflection, so that frames sent
 * from a second CanBus on the same device reach the activity's counter. A second test fills the
 * private frameData map directly and checks the fuel line that the GetVin start button produces.
 */
package com.car.canbus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.car.jt808service.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CanTestActivityTest {

    @Test
    public void buttonsWithoutCan0AndFramesReachTheCounter() throws Exception {
        ActivityController<CanTestActivity> c = Robolectric.buildActivity(CanTestActivity.class).setup();
        CanTestActivity a = c.get();
        // this machine has no can0: no bus, and no button may crash
        int[] buttons = { R.id.buttonSend, R.id.buttonAddListener, R.id.buttonRemoveListener,
                R.id.buttonReopen, R.id.buttonSetFilters, R.id.buttonClear, R.id.buttonClean,
                R.id.buttonGetVin, R.id.buttonStartGetVin, R.id.buttonInit, R.id.buttonStopGetVin,
                R.id.buttonClose, R.id.buttonOpen };
        // All 13 buttons are clicked while canBus is unset.
        for (int id : buttons) {
            a.findViewById(id).performClick();
        }
        // This runs any tasks the clicks posted, including delayed ones due within 2 seconds of
        // the looper clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // a bus on the stand-in can0, as initCanBus opens it where can0 exists
        CanBus bus = new CanBus(RuntimeEnvironment.getApplication(), "can0");
        bus.openDevice();
        // The field is private, so it is set by name through reflection; renaming it breaks the
        // test.
        Field f = CanTestActivity.class.getDeclaredField("canBus");
        f.setAccessible(true);
        f.set(a, bus);
        // With the injected bus in place, this click registers the listener that counts frames.
        a.findViewById(R.id.buttonAddListener).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CanUtil.setFilter(bus, 0x7E8, 0x7E9); // each id gets its filter

        // A second bus opened on the same device name sends the frames that the first bus
        // receives.
        CanBus other = new CanBus(RuntimeEnvironment.getApplication(), "can0");
        other.openDevice();
        other.sendFrame(new CanFrame(0x7E8, 8, new byte[8]));
        other.sendFrame(new CanFrame(0x7E9, 8, new byte[8]));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Two frames were sent, one per filtered id, so the counter reads 2.
        assertEquals("2", ((TextView) a.findViewById(R.id.countText)).getText().toString());
        other.closeDevice();
        c.destroy();
    }

    @Test
    public void theFuelLineShowsConsumptionAndLeak() throws Exception {
        ActivityController<CanTestActivity> c = Robolectric.buildActivity(CanTestActivity.class).setup();
        CanTestActivity a = c.get();
        CanBus bus = new CanBus(RuntimeEnvironment.getApplication(), "can0");
        bus.openDevice();
        Field f = CanTestActivity.class.getDeclaredField("canBus");
        f.setAccessible(true);
        f.set(a, bus);
        // The map from frame id to 8-byte payload is filled directly, with no bus traffic.
        Field data = CanTestActivity.class.getDeclaredField("frameData");
        data.setAccessible(true);
        @SuppressWarnings("unchecked")
        HashMap<Integer, byte[]> frames = (HashMap<Integer, byte[]>) data.get(a);
        // Byte 1 holds the raw value 100.
        frames.put(0x271, new byte[] { 0, 100, 0, 0, 0, 0, 0, 0 }); // consumption raw 100, doubled
        // Byte 4 holds the leak value.
        frames.put(0x27F, new byte[] { 0, 0, 0, 0, 5, 0, 0, 0 }); // leak 5

        a.findViewById(R.id.buttonStartGetVin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Raw 100 doubled gives 200, and the expected 2.0E-4 is 200 times 10^-6. Double.toString
        // writes values below 10^-3 in this E form.
        assertEquals("2.0E-4/5", ((TextView) a.findViewById(R.id.fuel_text)).getText().toString());
        c.destroy();
    }
}
