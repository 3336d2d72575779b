/*
 * Reads an advertising id through reflection on a client class named at run time, so no ads
 * library is needed to compile. getGaid and OaidHelper both go through getId, each with its own
 * class name.
 */
package com.talrinix.sdk.utils.device;

import android.content.Context;

import com.talrinix.sdk.utils.DeveloperLog;

/**
 * Asks Google Play services for the advertising id where the host app has them. Called off the UI
 * thread, and answers on the calling thread.
 */
public class AdvertisingIdClient {

    public interface OnGetGaidListener {
        void onGetGaid(String gaid);
    }

    public static void getGaid(Context context, OnGetGaidListener listener) {
        listener.onGetGaid(getId("com.google.android.gms.ads.identifier.AdvertisingIdClient", context));
    }

    /**
     * Calls clientClass.getAdvertisingIdInfo(context).getId() by reflection. "" where the class is
     * absent or the service fails.
     */
    public static String getId(String clientClass, Context context) {
        try {
            Object info = Class.forName(clientClass).getMethod("getAdvertisingIdInfo", Context.class)
                    .invoke(null, context);
            // Both the static call and getId are looked up by name; a null id from the service
            // becomes "", the same as a failure.
            Object id = info.getClass().getMethod("getId").invoke(info);
            return id == null ? "" : id.toString();
        } catch (Throwable e) {
            // Reached for a missing class, a failed reflective lookup, or an exception thrown by
            // the service call itself.
            DeveloperLog.LogD("no advertising id from " + clientClass + " : " + e);
            return "";
        }
    }
}
