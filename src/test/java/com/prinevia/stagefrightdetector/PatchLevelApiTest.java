/*
 * Checks PatchLevelApi against a local TestService: how the patch string set through ShadowBuild
 * becomes the compact level, what a query posts, and how the JSON rows come back as Vulnerability
 * objects. Each query test starts its own TestService and stops it in finally, so osrisk.endpoint
 * does not outlive the test.
 */
package com.prinevia.stagefrightdetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class PatchLevelApiTest {

    @Test
    public void patchLevelDropsDashesAndNeedsThreeParts() {
        ShadowBuild.setVersionSecurityPatch("2016-03-01");
        assertEquals("20160301", PatchLevelApi.getSecurityPatchLevel());
        assertTrue(PatchLevelApi.isPatchLevelAvailable());

        // A date with only two dash-separated parts gives an empty level, and
        // isPatchLevelAvailable then reports false.
        ShadowBuild.setVersionSecurityPatch("2016-03");
        assertEquals("", PatchLevelApi.getSecurityPatchLevel());
        assertFalse(PatchLevelApi.isPatchLevelAvailable());
    }

    @Test
    public void querySendsPatchLevelAndReadsEachRow() throws Exception {
        ShadowBuild.setVersionSecurityPatch("2016-03-01");
        TestService service = new TestService("{\"data\":[[\"Overflow\",\"CVE-2015-1538\",\"Critical\"],"
                + "[\"Leak\",\"CVE-2016-0001\",\"HIGH\"],[\"Crash\",\"CVE-2016-0002\",\"Moderate\"]]}");
        try {
            List<PatchLevelApi.Vulnerability> vulns = PatchLevelApi.query();

            // The query has already returned at this point, so the body TestService queued is
            // expected to be there; the five-second poll only bounds the wait.
            JSONObject sent = new JSONObject(service.requests.poll(5, TimeUnit.SECONDS));
            assertEquals("os_risk", sent.getString("sp"));
            assertEquals("20160301", sent.getString("patch_date"));
            assertEquals("1", sent.getString("cve_mode"));
            assertEquals("5.4", sent.getString("app_version"));

            assertEquals(3, vulns.size());
            assertEquals("Overflow", vulns.get(0).title);
            assertEquals("CVE-2015-1538", vulns.get(0).cve);
            assertEquals("Critical", vulns.get(0).severity);
            assertEquals("red", vulns.get(0).getColor());
            // Colours follow severity without regard to case: Critical gives red, the upper-case
            // HIGH row gives #ff9900 and Moderate gives #ffcc00.
            assertEquals("#ff9900", vulns.get(1).getColor());
            assertEquals("#ffcc00", vulns.get(2).getColor());
        } finally {
            service.stop();
        }
    }

    @Test
    public void queryKeepsRowsBeforeABadOneAndSkipsWithoutPatchLevel() throws Exception {
        ShadowBuild.setVersionSecurityPatch("2016-03-01");
        TestService service = new TestService("{\"data\":[[\"Overflow\",\"CVE-2015-1538\",\"Critical\"],\"bad\","
                + "[\"Leak\",\"CVE-2016-0001\",\"High\"]]}");
        try {
            List<PatchLevelApi.Vulnerability> vulns = PatchLevelApi.query();
            // The plain string "bad" in place of a row ends parsing: the Critical row before it is
            // kept and the later High row is dropped.
            assertEquals(1, vulns.size());
            assertEquals("CVE-2015-1538", vulns.get(0).cve);

            // Clearing the queue first lets the final poll show that no request at all was sent
            // once the patch level is empty.
            service.requests.clear();
            ShadowBuild.setVersionSecurityPatch("");
            assertTrue(PatchLevelApi.query().isEmpty());
            assertNull(service.requests.poll());
        } finally {
            service.stop();
        }
    }
}
