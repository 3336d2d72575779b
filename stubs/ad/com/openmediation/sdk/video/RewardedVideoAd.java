/*
 * Stand-in for the ad SDK that the page bridge forwards to: only the members BTJsBridge calls.
 * It compiles with the library and stays out of its jar; the host app brings the real SDK.
 * No ad network is here: no ad is ever ready, and every show fails.
 */
package com.openmediation.sdk.video;

import com.openmediation.sdk.utils.error.Error;
import com.openmediation.sdk.utils.model.Scene;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public final class RewardedVideoAd {

    private static final Set<RewardedVideoListener> LISTENERS = new CopyOnWriteArraySet<>();
    /**
     * External user id of each scene, kept for its shows.
     */
    private static final Map<String, String> EXT_IDS = new ConcurrentHashMap<>();

    private RewardedVideoAd() {
    }

    public static void addAdListener(RewardedVideoListener listener) {
        LISTENERS.add(listener);
    }

    public static void removeAdListener(RewardedVideoListener listener) {
        LISTENERS.remove(listener);
    }

    public static boolean isReady() {
        return false;
    }

    public static void setExtId(String sceneName, String extId) {
        EXT_IDS.put(sceneName, extId);
    }

    public static void showAd(String sceneName) {
        for (RewardedVideoListener listener : LISTENERS) {
            listener.onRewardedVideoAdShowFailed(new Scene(sceneName), new Error(1, "no ad network in the stand-in"));
        }
    }
}
