/*
 * Checks what Reporter.report posts to a local TestService that answers OK. setUp fixes the patch
 * level and ANDROID_ID so the expected uid stays stable. One test decodes the posted JSON and
 * waits for the static reported flag; the other shows that a null result sends nothing.
 */
package com.prinevia.stagefrightdetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class ReporterTest {
    private TestService service;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        // reported is static and lasts from one test to the next, so it is reset before each one;
        // otherwise the null-result test could see a true left over from the other test.
        Reporter.reported = false;
        ShadowBuild.setVersionSecurityPatch("2016-03-01");
        ctx = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        service = new TestService("OK");
    }

    @After
    public void tearDown() {
        service.stop();
    }

    @Test
    public void reportPostsDeviceAndResults() throws Exception {
        HashMap<String, Boolean> results = new HashMap<String, Boolean>();
        results.put("cve-2015-1538.mp4", true);
        // The expected CVE ids are the file names upper-cased with the extension removed, for .mp3
        // as well as .mp4.
        results.put("cve-2015-3824.mp3", false);
        Reporter.report(ctx, true, false, results);

        JSONObject sent = new JSONObject(service.requests.poll(10, TimeUnit.SECONDS));
        assertEquals("os_risk", sent.getString("sp"));
        assertEquals("true", sent.getString("vulnerable"));
        assertEquals("false", sent.getString("has_zips"));
        assertEquals(Build.FINGERPRINT, sent.getString("fingerprint"));
        // SHA-1 of "a1b2c3_" + Build.SERIAL, which is "unknown" under Robolectric
        assertEquals("657D087379422239D3DF0D0C1B91A68C7585B84F", sent.getString("uid"));
        assertEquals("20160301", sent.getString("patch_level"));
        assertEquals("5.4", sent.getString("app_version"));
        String vulns = sent.getJSONArray("vulnerabilities").toString();
        // HashMap order is not fixed, so each entry is matched with contains rather than by its
        // index.
        assertEquals(2, sent.getJSONArray("vulnerabilities").length());
        assertTrue(vulns.contains("{\"cve\":\"CVE-2015-1538\",\"is_vuln\":\"true\"}"));
        assertTrue(vulns.contains("{\"cve\":\"CVE-2015-3824\",\"is_vuln\":\"false\"}"));

        for (int i = 0; i < 100 && !Reporter.reported; i++) {
            Thread.sleep(50);
        }
        assertTrue(Reporter.reported);
    }

    @Test
    public void nullResultDropsTheReport() throws Exception {
        HashMap<String, Boolean> results = new HashMap<String, Boolean>();
        results.put("cve-2015-1538.mp4", null);
        Reporter.report(ctx, true, false, results);

        // Two seconds without any request is taken as proof that nothing was posted.
        assertNull(service.requests.poll(2, TimeUnit.SECONDS));
        assertFalse(Reporter.reported);
    }
}
