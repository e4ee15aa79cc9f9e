/*
 * Checks that Debug drops messages below the static debugLevel and that ferror logs regardless of
 * that level. It also checks that largeLog splits long text into several log entries. Each check
 * counts entries per tag through Robolectric's ShadowLog.
 */
package com.quasavex;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import com.quasavex.internal.Debug;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DebugTest {

    @After
    public void restoreLevel() {
        // debugLevel is static, so it is set back to INFO after each test to keep one test's level
        // from leaking into the next.
        Debug.debugLevel = Log.INFO;
    }

    private static int logged(String tag) {
        return ShadowLog.getLogsForTag(tag).size();
    }

    @Test
    public void onlyMessagesAtOrAboveTheLevelAreLogged() {
        Debug.debugLevel = Log.WARN;
        Debug.debug("t.debug", "d");
        Debug.info("t.info", "i");
        Debug.warn("t.warn", "w");
        Debug.error("t.error", "e");

        assertEquals(0, logged("t.debug"));
        assertEquals(0, logged("t.info"));
        assertEquals(1, logged("t.warn"));
        assertEquals(1, logged("t.error"));
    }

    @Test
    public void ferrorIgnoresTheLevel() {
        // ASSERT is the highest Android log level, so error is dropped here while ferror still
        // logs.
        Debug.debugLevel = Log.ASSERT;
        Debug.error("t.error", "e");
        Debug.ferror("t.ferror", "f");

        assertEquals(0, logged("t.error"));
        assertEquals(1, logged("t.ferror"));
    }

    @Test
    public void largeLogSplitsIntoChunks() {
        Debug.debugLevel = Log.DEBUG;
        // 9000 characters give three entries with the last one 1000 long, which fits chunks of
        // 4000: 4000 + 4000 + 1000.
        Debug.largeLog("t.large", new String(new char[9000]).replace('\0', 'x'));

        assertEquals(3, logged("t.large"));
        assertEquals(1000, ShadowLog.getLogsForTag("t.large").get(2).msg.length());
    }
}
