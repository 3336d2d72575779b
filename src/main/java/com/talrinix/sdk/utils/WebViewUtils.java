/*
 * WebView helpers: a support check, a teardown that first detaches the view, and the pieces for
 * pushing events into a page. buildEventData makes the object, appendEventData adds fields,
 * buildScript wraps it in a call, and sendEvent runs that call on the main thread.
 */
package com.talrinix.sdk.utils;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Events reach a page as one call of its function window.onSdkEvent(event), where event is the
 * JSON object built here, {"event": name, ...}.
 */
public class WebViewUtils {

    /**
     * CookieManager throws when the device has no usable WebView package.
     */
    public static boolean isSupport(Context context) {
        try {
            CookieManager.getInstance();
            return true;
        } catch (Throwable e) {
            DeveloperLog.LogE("WebView is not supported : " + e.getLocalizedMessage());
            return false;
        }
    }

    public static void release(WebView webView) {
        if (webView == null) {
            return;
        }
        // Detaching before destroy takes the view out of the layout it was shown in, so that
        // layout never holds a destroyed WebView.
        if (webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.destroy();
    }

    public static JSONObject buildEventData(String event) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("event", event);
        return data;
    }

    public static void appendEventData(JSONObject data, String key, Object value) throws JSONException {
        data.put(key, value);
    }

    public static String buildScript(JSONObject data) {
        // The guard turns the call into a no-op on pages without onSdkEvent; for the data
        // {"event":"show"} the script is window.onSdkEvent && window.onSdkEvent({"event":"show"});
        return "window.onSdkEvent && window.onSdkEvent(" + data + ");";
    }

    /**
     * Runs the script in the page on the UI thread. A null web view does nothing.
     */
    public static void sendEvent(final WebView webView, final String script) {
        if (webView == null) {
            return;
        }
        BTHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The null callback discards whatever the script returns.
                webView.evaluateJavascript(script, null);
            }
        });
    }
}
