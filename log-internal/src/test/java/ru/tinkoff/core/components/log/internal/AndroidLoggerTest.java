/*
 * Tests the logcat delegate. A long message gets its params appended and is then cut into chunks
 * of 2048 characters, with the stack trace written as one more line. Known levels map to logcat
 * priorities, and levels outside them write nothing.
 */
package ru.tinkoff.core.components.log.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AndroidLoggerTest {

    private final LoggerDelegate logger = new AndroidLogger();

    @Test
    public void longMessageIsLoggedInChunksWithParamsAndTraceAfterIt() {
        String message = new String(new char[5000]).replace('\0', 'x');

        logger.log(5, new IllegalStateException("boom"), "net", message, Collections.singletonMap("id", 7));

        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("net");
        // 5000 characters plus " params = {id=7}" make 5016, cut as 2048, 2048 and 920; the trace
        // is the fourth item.
        assertEquals(4, items.size());
        assertEquals(2048, items.get(0).msg.length());
        assertEquals(2048, items.get(1).msg.length());
        assertEquals(message + " params = {id=7}", items.get(0).msg + items.get(1).msg + items.get(2).msg);
        assertTrue(items.get(3).msg.startsWith("\njava.lang.IllegalStateException: boom"));
        for (ShadowLog.LogItem item : items) {
            // Level 5 gives the error priority for every chunk and for the trace.
            assertEquals(Log.ERROR, item.type);
        }
    }

    @Test
    public void levelsMapToLogcatPrioritiesAndUnknownLevelsAreDropped() {
        // Levels 1 to 4 and 6 map to verbose, debug, info, warn and error; 0 and 7 are outside the
        // range and log nothing, even with an empty message.
        int[] levels = {1, 2, 3, 4, 6, 0, 7};
        for (int level : levels) {
            logger.log(level, null, "lvl", "", null);
        }

        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("lvl");
        int[] expected = {Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR};
        assertEquals(expected.length, items.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], items.get(i).type);
            assertEquals("", items.get(i).msg);
        }
    }
}
