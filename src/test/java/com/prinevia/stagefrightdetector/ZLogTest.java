/*
 * Checks that ZLog writes errors and warnings under the STAGEFRIGHT tag, in the order they were
 * called, and leaves debug messages out, using Robolectric's ShadowLog to read what was logged.
 */
package com.prinevia.stagefrightdetector;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ZLogTest {

    @Test
    public void errorsAndWarningsReachTheLogDebugDoesNot() {
        ZLog.e("bad");
        ZLog.d("quiet");
        ZLog.w("careful");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("STAGEFRIGHT");
        // Two entries, not three, is what shows that the d call was dropped.
        assertEquals(2, logs.size());
        assertEquals(Log.ERROR, logs.get(0).type);
        assertEquals("bad", logs.get(0).msg);
        assertEquals(Log.WARN, logs.get(1).type);
        assertEquals("careful", logs.get(1).msg);
    }
}
