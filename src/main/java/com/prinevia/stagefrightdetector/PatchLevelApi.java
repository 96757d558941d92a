/*
 * Reads the device's security patch date as a dash-free string and posts it as JSON to a remote
 * risk service, turning the reply into Vulnerability objects with display colours. query chains
 * getSecurityPatchLevel, post and the row parser, and Reporter also reuses getSecurityPatchLevel.
 * Failures are logged and give an empty or partial result instead of an exception.
 */
package com.prinevia.stagefrightdetector;

import android.os.Build;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatchLevelApi {
    private static final String ENDPOINT = "https://api.vendor.example/osrisk";

    /**
     * True only on API level M or later, and only when the patch string has at least three
     * dash-separated parts.
     */
    public static boolean isPatchLevelAvailable(){
        return !getSecurityPatchLevel().isEmpty();
    }

    public static String getSecurityPatchLevel(){
        String level = "";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                level = Build.VERSION.SECURITY_PATCH;
                // Joining the first three parts drops the dashes, so a value shaped YYYY-MM-DD
                // becomes YYYYMMDD; any parts after the third are discarded.
                String[] tokens = level.split("-");
                if (tokens.length>=3){
                    level = tokens[0] + tokens[1] + tokens[2];
                }
                else{
                    // A value with fewer than three parts counts as unavailable, so a half-formed
                    // date is never sent.
                    level = "";
                }
            }
        }
        catch(Exception e){
            ZLog.e(e.toString());
        }

        return level;
    }

    private static HttpResponse post(String path, String json) throws Exception{
        DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(path);

        httpPost.setHeader("Accept", "application/json");
        httpPost.setHeader("Content-Type", "application/json");
        httpPost.setEntity(new StringEntity(json));
        try {
            HttpResponse resp = httpclient.execute(httpPost);
            // The body is buffered into memory before the finally block shuts down the connection
            // manager, which lets callers read it after the connection is closed.
            resp.setEntity(new BufferedHttpEntity(resp.getEntity()));
            return resp;
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
    }

    public static ArrayList<Vulnerability> query(){
        ArrayList<Vulnerability> vulns = new ArrayList<Vulnerability>();
        String securityPatchLevel = PatchLevelApi.getSecurityPatchLevel();
        if (!securityPatchLevel.isEmpty()){
            ZLog.d("SECURITY PATCH LEVEL: " + securityPatchLevel);
            try {
                ZLog.d("Sending request ...");

                JSONObject o = new JSONObject();
                o.put("sp", "os_risk");
                o.put("patch_date", securityPatchLevel);
                o.put("cve_mode","1");
                o.put("app_version", "5.4");

                ZLog.d(o.toString());
                // The system property osrisk.endpoint, when set, replaces ENDPOINT.
                HttpResponse resp = PatchLevelApi.post(System.getProperty("osrisk.endpoint", ENDPOINT), o.toString());
                String body = EntityUtils.toString(resp.getEntity());

                ZLog.d("Parsing response:");
                ZLog.d(body);
                JSONObject bodyObj = new JSONObject(body);
                // The reply must hold a data array whose elements are themselves arrays; a missing
                // key or a non-array element throws and stops parsing.
                JSONArray items = bodyObj.getJSONArray("data");
                for (int i = 0; i < items.length(); i++) {
                    JSONArray array = items.getJSONArray(i);
                    vulns.add(new Vulnerability(array));
                }
            }
            catch(Exception e){
                ZLog.e(e.toString());
            }
        }
        else {
            ZLog.w("Build.VERSION.SECURITY_PATCH not available on this system.");
        }
        ZLog.d("DONE");
        return vulns;
    }

    public static class Vulnerability{
        public String title;
        public String cve;
        public String severity;

        public Vulnerability(String title, String cve, String severity){
            this.title = title;
            this.cve = cve;
            this.severity = severity;
        }

        /**
         * Reads the row by position as title, CVE id, severity; a row with fewer than three items
         * throws JSONException, which query catches.
         */
        public Vulnerability(JSONArray array) throws JSONException {
            this.title = array.getString(0);
            this.cve = array.getString(1);
            this.severity = array.getString(2);
        }

        /**
         * Matching is case-insensitive: critical gives red, high gives one hex colour, and every
         * other severity, unknown ones included, gives a second hex colour.
         */
        public String getColor(){
            return this.severity.equalsIgnoreCase("critical") ? "red" :
                this.severity.equalsIgnoreCase("high") ? "#ff9900" :
                    "#ffcc00";
        }
    }
}
