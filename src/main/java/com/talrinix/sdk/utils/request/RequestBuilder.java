/*
 * Builds the config URL and request body, the report URL and body, and the event objects handed to
 * pages. Positions always become JSON through buildPositionJson, so reports and pages see the same
 * fields. Language, cached ids and stored end cards are read from InitImp, DataCache and
 * AssetsManager at call time, so they must be set before a request is built.
 */
package com.talrinix.sdk.utils.request;

import android.text.TextUtils;

import com.talrinix.sdk.core.AssetsManager;
import com.talrinix.sdk.core.InitImp;
import com.talrinix.sdk.utils.WebViewUtils;
import com.talrinix.sdk.utils.cache.DataCache;
import com.talrinix.sdk.utils.model.EndCard;
import com.talrinix.sdk.utils.model.Pos;

import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * URLs and JSON bodies of the config request and the reports, and the JSON that pages receive.
 */
public class RequestBuilder {

    /**
     * The Java system property that holds the config server's base address, such as
     * http://127.0.0.1:8080.
     */
    public static final String SERVER_PROPERTY = "talrinix.server";

    /**
     * "" when no server is set.
     */
    public static String buildConfigUrl(String appKey) throws Exception {
        String server = System.getProperty(SERVER_PROPERTY);
        if (TextUtils.isEmpty(server)) {
            return "";
        }
        return server + "/config?key=" + URLEncoder.encode(appKey, "UTF-8");
    }

    /**
     * {"lang", "gaid", "uuid", "ecs": [{"id", "ver"}]}: ecs lists the end cards stored on the
     * device, so the server can leave out their urls.
     */
    public static byte[] buildConfigRequestBody() throws Exception {
        JSONObject body = new JSONObject();
        body.put("lang", InitImp.getAppLanguage());
        // A missing cached id puts null, which JSONObject.put treats as removing the key, so the
        // field is left out of the body.
        body.put("gaid", DataCache.getInstance().get("AdvertisingId", String.class));
        body.put("uuid", DataCache.getInstance().get("uuid", String.class));
        JSONArray ecs = new JSONArray();
        Map<Integer, EndCard> localEc = AssetsManager.getInstance().getLocalEc();
        if (localEc != null) {
            for (EndCard ec : localEc.values()) {
                ecs.put(new JSONObject().put("id", ec.getId()).put("ver", ec.getVer()));
            }
        }
        body.put("ecs", ecs);
        return body.toString().getBytes("UTF-8");
    }

    public static String buildLrUrl(String logUrl, String appKey, String event) throws Exception {
        return logUrl + "?key=" + URLEncoder.encode(appKey, "UTF-8") + "&event=" + URLEncoder.encode(event, "UTF-8");
    }

    /**
     * The report's JSON, with the position under "pos" when there is one.
     */
    public static byte[] buildLrRequestBody(Pos pos, JSONObject postBack) throws Exception {
        // The copy comes from reparsing postBack's text, so adding pos leaves the caller's object
        // unchanged; a null pos removes any pos key from the copy.
        JSONObject body = new JSONObject(postBack.toString());
        body.put("pos", buildPositionJson(pos));
        return body.toString().getBytes("UTF-8");
    }

    public static JSONObject buildSDKInitEvent(String event, int isEc, Pos pos, JSONObject ecData) throws JSONException {
        JSONObject data = WebViewUtils.buildEventData(event);
        data.put("isEc", isEc);
        data.put("pos", buildPositionJson(pos));
        // A null ecData leaves the key out, because put with null removes it.
        data.put("ecData", ecData);
        return data;
    }

    /**
     * Null for a null position.
     */
    public static JSONObject buildPositionJson(Pos pos) throws JSONException {
        if (pos == null) {
            return null;
        }
        JSONObject data = new JSONObject();
        data.put("id", pos.getId());
        data.put("type", pos.getType());
        data.put("crid", pos.getCrid());
        data.put("ecid", pos.getEcid());
        // By the same rule of put, a null ecps or source is simply absent from the object.
        data.put("ecps", pos.getEcps());
        data.put("source", pos.getSource());
        return data;
    }
}
