/*
 * Checks under Robolectric that the static error call reaches logcat at the error priority, and
 * that a null message is written as the text "null" instead of failing.
 */
package ru.tinkoff.core.log;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Test
    public void errorReachesLogcatAndNullMessageLogsNull() {
        Logger.e("photo", "rotation failed");
        Logger.e("photo", null);

        // ShadowLog keeps what was written per tag in call order, so the two calls are items 0 and
        // 1.
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("photo");
        assertEquals(2, items.size());
        assertEquals(Log.ERROR, items.get(0).type);
        assertEquals("rotation failed", items.get(0).msg);
        assertEquals("null", items.get(1).msg);
    }
}
