/*
 * Gives SDK code one way to run work on the main thread, through a single Handler bound to the
 * main looper.
 */
package com.talrinix.sdk.utils;

import android.os.Handler;
import android.os.Looper;

public class BTHandler {

    private static final class HandlerHolder {
        /**
         * The holder class delays building the Handler until the first post, and class
         * initialisation makes sure it is built only once.
         */
        private static final Handler INSTANCE = new Handler(Looper.getMainLooper());
    }

    /**
     * Runs at once when called on the main thread, else posts to the main looper.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            runnable.run();
            return;
        }
        HandlerHolder.INSTANCE.post(runnable);
    }
}
