/*
 * Checks that, with a TextViewLogger as Logger's static sink, each of the four Logger levels
 * reaches logcat at the matching Log level, in call order. dropSink clears the sink after each
 * test.
 */
package com.car.jt808service.ftp;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import com.car.log.Logger;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TextViewLoggerTest {
    @After
    public void dropSink() {
        Logger.sink = null;
    }

    @Test
    public void loggerLevelsReachLogcatAtTheSameLevel() {
        Logger.sink = new TextViewLogger();
        Logger.debug("lv", "d");
        Logger.info("lv", "i");
        Logger.warn("lv", "w");
        Logger.error("lv", "e");
        // ShadowLog keeps each tag's entries in the order they were logged.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("lv");
        assertEquals(Log.DEBUG, logs.get(0).type);
        assertEquals(Log.INFO, logs.get(1).type);
        assertEquals(Log.WARN, logs.get(2).type);
        assertEquals(Log.ERROR, logs.get(3).type);
    }
}
