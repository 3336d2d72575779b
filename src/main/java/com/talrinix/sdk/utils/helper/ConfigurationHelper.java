/*
 * Fetches the SDK configuration from the server and turns the JSON reply into a Config model.
 * getConfiguration sends the request and hands the outcome to the caller's callback. checkResponse
 * pulls the body bytes out of a successful response, and formatConfig parses JSON text into a
 * Config through the private list parsers. Parsing also writes the user's uuid into the shared
 * DataCache, so later readers of "uuid" see the value from the most recent parse.
 */
package com.talrinix.sdk.utils.helper;

import android.text.TextUtils;

import com.talrinix.sdk.utils.BTUtil;
import com.talrinix.sdk.utils.DeveloperLog;
import com.talrinix.sdk.utils.cache.DataCache;
import com.talrinix.sdk.utils.model.App;
import com.talrinix.sdk.utils.model.Config;
import com.talrinix.sdk.utils.model.EndCard;
import com.talrinix.sdk.utils.model.Pos;
import com.talrinix.sdk.utils.model.User;
import com.talrinix.sdk.utils.request.HeaderUtils;
import com.talrinix.sdk.utils.request.RequestBuilder;
import com.talrinix.sdk.utils.request.network.AdRequest;
import com.talrinix.sdk.utils.request.network.ByteRequestBody;
import com.talrinix.sdk.utils.request.network.Headers;
import com.talrinix.sdk.utils.request.network.Request;
import com.talrinix.sdk.utils.request.network.Response;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only utility; the private constructor blocks instantiation.
 */
public class ConfigurationHelper {
    private ConfigurationHelper() {}

    /**
     * With no callback there is nobody to report to, so the method returns without sending
     * anything. An empty URL is reported through the callback instead of being thrown. Exceptions
     * from building the URL, headers or body propagate to the caller.
     */
    public static void getConfiguration(String appKey, Request.OnRequestCallback callback)
            throws Exception {
        if (callback == null) {
            return;
        }
        String url = RequestBuilder.buildConfigUrl(appKey);
        if (TextUtils.isEmpty(url)) {
            callback.onRequestFailed("empty Url");
            return;
        }
        Headers headers = HeaderUtils.getBaseHeaders();
        DeveloperLog.LogD("bt.time", "start init request");
        // The result arrives asynchronously through the callback. The connect timeout is 30
        // seconds and the read timeout is 60 seconds.
        AdRequest.post()
                .url(url)
                .headers(headers)
                .body(new ByteRequestBody(RequestBuilder.buildConfigRequestBody()))
                .connectTimeout(30000)
                .readTimeout(60000)
                .instanceFollowRedirects(true)
                .callback(callback)
                .performRequest(BTUtil.getApplication());
    }

    /**
     * Returns null in three cases, which callers cannot tell apart: a null response, any status
     * other than 200, or an exception while reading the body.
     */
    public static byte[] checkResponse(Response response) {
        if (response == null) {
            return null;
        }

        int code = response.code();
        if (code != HttpURLConnection.HTTP_OK) {
            return null;
        }
        byte[] data;
        try {
            data = response.body().byteArray();
        } catch (Exception e) {
            data = null;
        }

        return data;
    }

    /**
     * Any parse failure, including malformed or null input, yields null rather than a partial
     * Config. Missing scalar fields fall back to org.json defaults: 0 for ints and "" for strings.
     */
    public static Config formatConfig(String data) {
        try {
            Config config = new Config();
            JSONObject object = new JSONObject(data);
            config.setD(object.optInt("d"));
            JSONObject appObject = object.optJSONObject("app");
            // If "app" or "user" is absent, those Config fields are left unset rather than filled
            // with empty objects.
            if (appObject != null) {
                App app = new App();
                app.setId(appObject.optInt("id"));
                app.setAppId(appObject.optString("appId"));
                config.setApp(app);
            }
            JSONObject userObject = object.optJSONObject("user");
            if (userObject != null) {
                User user = new User();
                String uuid = userObject.optString("uuid");
                user.setUuid(uuid);
                user.setCountry(userObject.optString("country"));
                config.setUser(user);
                // The uuid is cached as a side effect of parsing, even when it is "" because the
                // key was missing.
                DataCache.getInstance().set("uuid", uuid);
            }

            config.setPos(formatPosition(object.optJSONArray("pos")));
            config.setEcs(formatEndCard(object.optJSONArray("ecs")));
            config.setEcData(object.optJSONObject("ecData"));

            config.setLogUrl(object.optString("logUrl"));

            config.setRetries(formatRetries(object.optJSONArray("retries")));
            return config;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null, not an empty list, for a missing or empty array. Entries that are not objects
     * are skipped, so [{…}, 5] yields a list of one Pos.
     */
    private static List<Pos> formatPosition(JSONArray array) {
        if (array == null || array.length() == 0) {
            return null;
        }
        int size = array.length();
        List<Pos> positionList = new ArrayList<>(size);
        JSONObject obj;
        for (int i = 0 ; i < size ; i++) {
            obj = array.optJSONObject(i);
            if (obj != null) {
                Pos position = new Pos();
                position.setId(obj.optInt("id"));
                position.setType(obj.optInt("type"));
                position.setCrid(obj.optInt("crid"));
                position.setEcid(obj.optInt("ecid"));
                position.setUrl(obj.optString("url"));
                position.setEcps(obj.optString("ecps"));
                positionList.add(position);
            }
        }
        return positionList;
    }

    /**
     * Same null and skip rules as formatPosition. The urls list is only set when "urls" is a
     * non-empty array; otherwise it stays unset on the EndCard.
     */
    private static List<EndCard> formatEndCard(JSONArray array) {
        if (array == null || array.length() == 0) {
            return null;
        }
        int size = array.length();
        List<EndCard> endCardList = new ArrayList<>(size);
        JSONObject obj;
        for (int i = 0 ; i < size ; i++) {
            obj = array.optJSONObject(i);
            if (obj != null) {
                EndCard endCard = new EndCard();
                endCard.setId(obj.optInt("id"));
                endCard.setVer(obj.optInt("ver"));
                JSONArray urlArray = obj.optJSONArray("urls");
                if (urlArray != null && urlArray.length() != 0) {
                    int size2 = urlArray.length();
                    List<String> urls = new ArrayList<>(size2);
                    for (int j = 0 ; j < size2 ; j++) {
                        urls.add(urlArray.optString(j));
                    }
                    endCard.setUrls(urls);
                }
                endCardList.add(endCard);
            }
        }
        return endCardList;
    }

    /**
     * Each element is coerced by optInt, so [1, "2", "x"] becomes [1, 2, 0]. The list therefore
     * always matches the array length.
     */
    private static List<Integer> formatRetries(JSONArray array) {
        if (array == null || array.length() == 0) {
            return null;
        }

        List<Integer> retries = new ArrayList<>();

        int size = array.length();
        for (int i = 0 ; i < size ; i++) {
            retries.add(array.optInt(i));
        }
        return retries;
    }
}
