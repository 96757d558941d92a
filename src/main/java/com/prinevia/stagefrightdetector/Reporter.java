/*
 * Sends one JSON report of a scan result to a remote service on a background thread. The report
 * carries the vulnerable and zip flags, per-CVE results, the build fingerprint, the patch level
 * and a hashed device id. getUniqueId combines getAndroidId with the serial number before hashing,
 * and post performs the request. The public reported flag turns true only after a post finishes
 * without an exception.
 */
package com.prinevia.stagefrightdetector;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class Reporter {
    final private static String HTTP_REPORT_ENDPOINT = "https://api.vendor.example/osrisk";
    /**
     * Set true by report after a post that did not throw; nothing in this class sets it back to
     * false.
     */
    public static boolean reported = false;

    /**
     * Returns "" when the lookup fails, so the id is then hashed from "_<serial>".
     */
    private static String getAndroidId(Context ctx){
        String androidId;

        try {
            androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e){
            androidId = "";
            ZLog.e(e.toString());
        }

        return androidId;
    }

    // SHA-1 of "<android_id>_<serial>" as uppercase hex
    private static String getUniqueId(Context ctx){
        String android_id = getAndroidId(ctx);
        String serial = Build.SERIAL;
        String unique = android_id + "_" + serial;

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            // SHA-1 gives 20 bytes, so the id is 40 hex characters; %02X pads each byte, negative
            // ones included, to exactly two digits.
            byte[] result = digest.digest(unique.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : result) {
                sb.append(String.format("%02X", b));
            }
            unique = sb.toString();
        } catch(Exception e){
            ZLog.e(e.toString());
        }

        return unique;
    }

    private static HttpResponse post(String path, String json) throws Exception{
        DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(path);

        httpPost.setHeader("Accept", "application/json");
        httpPost.setHeader("Content-Type", "application/json");
        httpPost.setEntity(new StringEntity(json));
        try {
            // The response is returned without its body being buffered or read; report ignores it.
            return httpclient.execute(httpPost);
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
    }

    public static void report(final Context  ctx,
                              final boolean  vulnerable,
                              final boolean  hasZips,
                              final HashMap<String,Boolean> vulnerabilities){
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject o = new JSONObject();
                    o.put("sp", "os_risk");
                    // Booleans are sent as the strings true or false, not as JSON booleans.
                    o.put("vulnerable", "" + vulnerable);
                    o.put("has_zips", "" + hasZips);
                    o.put("fingerprint", Build.FINGERPRINT);
                    o.put("uid", Reporter.getUniqueId(ctx));
                    o.put("patch_level", PatchLevelApi.getSecurityPatchLevel());
                    o.put("app_version", "5.4");

                    JSONArray varray = new JSONArray();
                    Iterator<Map.Entry<String,Boolean>> it = vulnerabilities.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String,Boolean> pair = it.next();
                        // Keys are reduced to CVE ids by removing .mp4 and .mp3 and upper-casing,
                        // so cve-x.mp4 becomes CVE-X; keys that collapse to the same id yield
                        // duplicate entries.
                        String cve = pair.getKey().replace(".mp4","").replace(".mp3","").toUpperCase();
                        JSONObject v = new JSONObject();
                        v.put("cve", cve);
                        v.put("is_vuln", "" + pair.getValue().booleanValue());
                        varray.put(v);
                    }
                    o.put("vulnerabilities", varray);

                    ZLog.d("Sending report to: " + Reporter.HTTP_REPORT_ENDPOINT);
                    Reporter.post(System.getProperty("osrisk.endpoint", Reporter.HTTP_REPORT_ENDPOINT), o.toString());
                    ZLog.d("Report sent.");

                    // Any HTTP status counts as success here, since the response is never
                    // inspected.
                    Reporter.reported = true;
                } catch(Exception e) {
                    // Failures are only logged; the report is not retried.
                    ZLog.e(e.toString());
                }
            }
        })).start();
    }
}
