/*
 * Writes error and warning messages to the Android log under the STAGEFRIGHT tag, while messages
 * passed to d are discarded.
 */
package com.prinevia.stagefrightdetector;

import android.util.Log;

public class ZLog {
    private static final String TAG = "STAGEFRIGHT";

    public static void e(String message){
        Log.e(TAG, message);
    }

    public static void d(String message){
    }

    public static void w(String message){
        Log.w(TAG, message);
    }
}
