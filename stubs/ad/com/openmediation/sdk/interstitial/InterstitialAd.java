/*
 * Stand-in for the ad SDK that the page bridge forwards to: only the members BTJsBridge calls.
 * It compiles with the library and stays out of its jar; the host app brings the real SDK.
 * No ad network is here: no ad is ever ready, and every show fails.
 */
package com.openmediation.sdk.interstitial;

import com.openmediation.sdk.utils.error.Error;
import com.openmediation.sdk.utils.model.Scene;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class InterstitialAd {

    private static final Set<InterstitialAdListener> LISTENERS = new CopyOnWriteArraySet<>();

    private InterstitialAd() {
    }

    public static void addAdListener(InterstitialAdListener listener) {
        LISTENERS.add(listener);
    }

    public static void removeAdListener(InterstitialAdListener listener) {
        LISTENERS.remove(listener);
    }

    public static boolean isReady() {
        return false;
    }

    public static void showAd(String sceneName) {
        for (InterstitialAdListener listener : LISTENERS) {
            listener.onInterstitialAdShowFailed(new Scene(sceneName), new Error(1, "no ad network in the stand-in"));
        }
    }
}
