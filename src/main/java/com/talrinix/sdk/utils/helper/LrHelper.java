/*
 * Sends a fire-and-forget report of an ad postback event to the log URL carried by the cached
 * Config. It depends on a Config already being in DataCache's memory cache under "Config" and
 * reads the app key from the "AppKey" entry. Every failure path returns silently or is swallowed.
 */
package com.talrinix.sdk.utils.helper;

import android.text.TextUtils;

import com.talrinix.sdk.utils.BTUtil;
import com.talrinix.sdk.utils.cache.DataCache;
import com.talrinix.sdk.utils.model.Config;
import com.talrinix.sdk.utils.model.Pos;
import com.talrinix.sdk.utils.request.HeaderUtils;
import com.talrinix.sdk.utils.request.RequestBuilder;
import com.talrinix.sdk.utils.request.network.AdRequest;
import com.talrinix.sdk.utils.request.network.ByteRequestBody;
import com.talrinix.sdk.utils.request.network.Headers;

import org.json.JSONObject;

public class LrHelper {

    /**
     * Nothing is sent when postBack is null, no Config is cached, the log URL is empty, or the
     * built URL is empty. The event name comes from postBack's "event" field, or "" if it is
     * absent.
     */
    public static void report(Pos pos, JSONObject postBack) {
        if (postBack == null) {
            return;
        }
        try {
            Config config = DataCache.getInstance().getFromMem(
                    "Config", Config.class);
            if (config == null || TextUtils.isEmpty(config.getLogUrl())) {
                return;
            }
            String logUrl = config.getLogUrl();
            String appKey = DataCache.getInstance().get("AppKey", String.class);
            String event = postBack.optString("event");
            String url = RequestBuilder.buildLrUrl(logUrl, appKey, event);
            if (TextUtils.isEmpty(url)) {
                return;
            }
            Headers headers = HeaderUtils.getBaseHeaders();
            // No callback is attached, so the outcome is never observed. Any exception raised here
            // or earlier is swallowed by the catch below.
            AdRequest.post().url(url).headers(headers).body(new ByteRequestBody(
                            RequestBuilder.buildLrRequestBody(pos, postBack)))
                    .connectTimeout(30000)
                    .readTimeout(60000)
                    .instanceFollowRedirects(true)
                    .performRequest(BTUtil.getApplication());
        } catch (Exception ignored) {
        }
    }
}
