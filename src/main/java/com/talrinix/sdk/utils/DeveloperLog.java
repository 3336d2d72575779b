/*
 * Routes the SDK's log lines to android.util.Log under the TalriNix tag or a caller's tag, with a
 * debug switch that can be flipped at run time.
 */
package com.talrinix.sdk.utils;

import android.content.Context;
import android.util.Log;

/**
 * Debug lines are written only while debug is on (the config's d == 1); errors always are.
 */
public class DeveloperLog {

    private static final String TAG = "TalriNix";
    /**
     * volatile because the switch is set and read on different threads; the next call after a
     * change sees it.
     */
    private static volatile boolean sDebug = false;

    public static void enableDebug(Context context, boolean debug) {
        sDebug = debug;
    }

    public static void LogD(String msg) {
        LogD(TAG, msg);
    }

    public static void LogD(String tag, String msg) {
        if (sDebug) {
            Log.d(tag, msg);
        }
    }

    public static void LogD(String msg, Throwable throwable) {
        if (sDebug) {
            Log.d(TAG, msg, throwable);
        }
    }

    public static void LogE(String msg) {
        Log.e(TAG, msg);
    }
}
