/*
 * Passes the OAID, or "", to the listener on the calling thread, asking AdvertisingIdClient.getId
 * with the client class named here.
 */
package com.talrinix.sdk.utils;

import android.content.Context;

import com.talrinix.sdk.utils.device.AdvertisingIdClient;

/**
 * Asks the HMS ads identifier service for the OAID where the host app has it. Called off the UI
 * thread, and answers "" where the service is absent.
 */
public class OaidHelper {

    public interface oaidListener {
        void onGetOaid(String oaid);
    }

    public static void getOaid(Context context, oaidListener listener) {
        listener.onGetOaid(AdvertisingIdClient.getId("com.huawei.hms.ads.identifier.AdvertisingIdClient", context));
    }
}
