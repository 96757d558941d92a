/*
 * Runs the library as a host app would: prints the device's patch level and each vulnerability the
 * service returns, then sends a report for two sample files and waits until it has gone out.
 */
package com.prinevia.stagefrightdetector;

import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// How a host app uses the library, run under Robolectric against the OS-risk service that
// -Dosrisk.endpoint names (see README): mvn -q test -Dtest=Example -Dosrisk.endpoint=...
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        System.out.println("Security patch level: " + PatchLevelApi.getSecurityPatchLevel());
        for (PatchLevelApi.Vulnerability v : PatchLevelApi.query()) {
            System.out.println(v.cve + " " + v.severity + " (" + v.getColor() + "): " + v.title);
        }

        HashMap<String, Boolean> results = new HashMap<String, Boolean>();
        results.put("cve-2015-1538.mp4", true);
        results.put("cve-2015-3824.mp4", false);
        Reporter.report(RuntimeEnvironment.getApplication(), true, false, results);
        // The report may finish after report returns, so the loop checks the static reported flag
        // every 100 ms, for up to ten seconds, before asserting.
        for (int i = 0; i < 100 && !Reporter.reported; i++) {
            Thread.sleep(100);
        }
        assertTrue("report not sent", Reporter.reported);
        System.out.println("Report sent.");
    }
}
