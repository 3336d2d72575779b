/*
 * Connects a web page in a WebView to the ad SDK in both directions. The page calls postMessage
 * through the "sdk" JavaScript interface with JSON such as {"m":"showAd","d":{...}}. That call
 * shows ads, completes the init handshake, reports tracking events, opens an end card, or passes
 * close and reload controls to a MessageListener. The other way, the constructor registers the
 * bridge for rewarded-video and interstitial callbacks, and each callback is pushed into the page
 * as an event script. A show report made before the page sends "jsLoaded" is held and replayed by
 * jsLoad. sendCloseTrack clears the loaded state, so the next show waits for a new handshake.
 */
package com.talrinix.sdk.web;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.talrinix.sdk.BTActivity;
import com.talrinix.sdk.core.AssetsManager;
import com.talrinix.sdk.core.PosManager;
import com.talrinix.sdk.utils.BTUtil;
import com.talrinix.sdk.utils.DeveloperLog;
import com.talrinix.sdk.utils.WebViewUtils;
import com.talrinix.sdk.utils.cache.DataCache;
import com.talrinix.sdk.utils.helper.LrHelper;
import com.talrinix.sdk.utils.model.Config;
import com.talrinix.sdk.utils.model.Pos;
import com.talrinix.sdk.utils.request.RequestBuilder;
import com.openmediation.sdk.interstitial.InterstitialAd;
import com.openmediation.sdk.interstitial.InterstitialAdListener;
import com.openmediation.sdk.utils.model.Scene;
import com.openmediation.sdk.video.RewardedVideoAd;
import com.openmediation.sdk.video.RewardedVideoListener;

import org.json.JSONObject;

public class BTJsBridge implements RewardedVideoListener, InterstitialAdListener {

    /**
     * Values of "adType", both in events sent to the page and in the showAd request read from it.
     */
    private static final String ADTYPE_VIDEO = "video";
    private static final String ADTYPE_INTERSTITIAL = "interstitial";
    /**
     * Names of the events pushed into the page.
     */
    private static final String EVENT_WV_INIT = "wv.init";
    private static final String EVENT_WV_SHOW = "wv.show";
    private static final String EVENT_AVAILABLECHANGE = "ad.availabilityChanged";
    private static final String EVENT_SHOW = "ad.show";
    private static final String EVENT_SHOWFAILED = "ad.showFailed";
    private static final String EVENT_CLICK = "ad.click";
    private static final String EVENT_REWARDED = "ad.rewarded";
    private static final String EVENT_CLOSE = "ad.close";

    /**
     * Sent only from the rewarded-video callbacks.
     */
    private static final String EVENT_STARTED = "ad.started";  // video
    private static final String EVENT_ENDED = "ad.ended";  // video

    /**
     * Values of the "m" field handled by postMessage.
     */
    private static final String METHOD_JSLOAD = "jsLoaded";
    private static final String METHOD_SHOWAD = "showAd";
    private static final String METHOD_OPENEC = "openEc";
    private static final String METHOD_SENDTRACKEVENT = "sendTrackEvent";

    /**
     * Public so that MessageListener implementations can compare the method names they receive;
     * postMessage forwards these five to the listener.
     */
    public static final String METHOD_CLOSE_POSITION = "closePos";
    public static final String METHOD_CLOSE_ENDCARD = "closeEc";
    public static final String METHOD_HIDE_CLOSE = "hideClose";
    public static final String METHOD_SHOW_CLOSE = "showClose";
    public static final String METHOD_RELOAD = "reload";

    /**
     * Actions reported through LrHelper: show actions by reportShowEvent and close actions by
     * sendCloseTrack.
     */
    public static final String EVENT_POS_IMPR = "pos_impr";
    public static final String EVENT_POS_CLOSE = "pos_close";
    public static final String EVENT_EC_OPEN = "ec_open";
    public static final String EVENT_EC_CLOSE = "ec_close";
    public static final String EVENT_WV_PAUSE = "wv.pause";
    public static final String EVENT_WV_RESUME = "wv.resume";

    private BTWebView mWebView;
    private boolean isJsLoaded = false;
    /**
     * Position id used to look up the Pos for init, tracking and openEc; EcWebView sets it to 0
     * when an end card is released.
     */
    private int mPid;
    /**
     * 0 means an ordinary position and any other value an end card (EcWebView passes 1); jsLoad
     * uses it to choose between pos_impr and ec_open.
     */
    private int isEc;
    /**
     * True from the page's "jsLoaded" message until sendCloseTrack; show reports are pushed only
     * while it is set.
     */
    private MessageListener mListener;
    /**
     * Set when reportShowEvent runs before the page has loaded, so that jsLoad replays the report.
     */
    private boolean isReportShowCalled = false;
    /**
     * Remembers a "hideClose" sent while no MessageListener was attached, or, for an end card,
     * while no end-card screen listened (EcWebView sets it then), until a "showClose" sent the same
     * way clears it. Without this flag that request would be lost.
     */
    boolean isHideCloseCalled = false;

    /**
     * Every instance stays in the static listener lists of both ad types until release is called.
     */
    public BTJsBridge() {
        RewardedVideoAd.addAdListener(this);
        InterstitialAd.addAdListener(this);
    }

    @SuppressLint("AddJavascriptInterface")
    public void injectJavaScriptAndPosition(int pid, int isEc, WebView webView) {
        if (webView == null) {
            return;
        }
        mPid = pid;
        this.isEc = isEc;
        mWebView = (BTWebView) webView;
        mWebView.addJavascriptInterface(this, "sdk");
    }

    /**
     * Lets one bridge (one per end card in EcWebView) serve whichever position is showing it.
     */
    public void setPid(int pid) {
        mPid = pid;
    }

    public void setMessageListener(MessageListener listener) {
        mListener = listener;
    }

    /**
     * Reverses both the injection and the registration in the constructor.
     */
    public void release() {
        if (mWebView != null) {
            mWebView.removeJavascriptInterface("sdk");
        }
        RewardedVideoAd.removeAdListener(this);
        InterstitialAd.removeAdListener(this);
    }

    @JavascriptInterface
    public void postMessage(String msg) {
        try {
            if (TextUtils.isEmpty(msg)) {
                return;
            }
            JSONObject data = new JSONObject(msg);
            String method = data.optString("m");
            JSONObject extra = data.optJSONObject("d");
            DeveloperLog.LogD("postMessage to pos : " + mPid + " isEc : " + isEc + " method : " + method);
            if (METHOD_SHOWAD.equals(method)) {
                showAd(extra);
            } else if (METHOD_JSLOAD.equals(method)) {
                jsLoad();
            } else if (METHOD_SENDTRACKEVENT.equals(method)) {
                sendTrackEvent(extra);
            } else if (METHOD_CLOSE_POSITION.equals(method) || METHOD_CLOSE_ENDCARD.equals(method)
                    || METHOD_HIDE_CLOSE.equals(method) || METHOD_SHOW_CLOSE.equals(method)
                    || METHOD_RELOAD.equals(method)) {
                // Control messages need a listener. Without one, only the hide or show close state
                // is kept, and closePos, closeEc and reload are dropped.
                if (mListener != null) {
                    mListener.onReceiveMessage(method, extra);
                } else if (METHOD_HIDE_CLOSE.equals(method) || METHOD_SHOW_CLOSE.equals(method)) {
                    isHideCloseCalled = METHOD_HIDE_CLOSE.equals(method);
                }
            } else if (METHOD_OPENEC.equals(method)) {
                openEc(extra);
            }
        } catch (Exception e) {
            DeveloperLog.LogD("postMessage", e);
        }
    }

    @Override
    public void onInterstitialAdAvailabilityChanged(boolean available) {
        try {
            JSONObject ev = WebViewUtils.buildEventData(EVENT_AVAILABLECHANGE);
            WebViewUtils.appendEventData(ev, "adType", ADTYPE_INTERSTITIAL);
            WebViewUtils.appendEventData(ev, "ready", available);
            WebViewUtils.sendEvent(mWebView, WebViewUtils.buildScript(ev));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onInterstitialAdShowed(Scene scene) {
        try {
            JSONObject ev = WebViewUtils.buildEventData(EVENT_SHOW);
            WebViewUtils.appendEventData(ev, "adType", ADTYPE_INTERSTITIAL);
            // A null scene gives an empty scene name.
            WebViewUtils.appendEventData(ev, "sceneName", scene != null ? scene.getN() : "");
            WebViewUtils.sendEvent(mWebView, WebViewUtils.buildScript(ev));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onInterstitialAdShowFailed(Scene scene, com.openmediation.sdk.utils.error.Error error) {
        try {
            JSONObject ev = WebViewUtils.buildEventData(EVENT_SHOWFAILED);
            WebViewUtils.appendEventData(ev, "adType", ADTYPE_INTERSTITIAL);
            WebViewUtils.appendEventData(ev, "sceneName", scene != null ? scene.getN() : "");
            // Without an error object, code -1 and an empty message are sent.
            WebViewUtils.appendEventData(ev, "code", error != null ? error.getErrorCode() : -1);
            WebViewUtils.appendEventData(ev, "msg", error != null ? error.getErrorMessage() : "");
            WebViewUtils.sendEvent(mWebView, WebViewUtils.buildScript(ev));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onInterstitialAdClosed(Scene scene) {
        try {
            JSONObject ev = WebViewUtils.buildEventData(EVENT_CLOSE);
            WebViewUtils.appendEventData(ev, "adType", ADTYPE_INTERSTITIAL);
            WebViewUtils.appendEventData(ev, "sceneName", scene != null ? scene.getN() : "");
            WebViewUtils.sendEvent(mWebView, WebViewUtils.buildScript(ev));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onInterstitialAdClicked(Scene scene) {
        try {
            JSONObject ev = WebViewUtils.buildEventData(EVENT_CLICK);
            WebViewUtils.appendEventData(ev, "adType", ADTYPE_INTERSTITIAL);
            WebViewUtils.appendEventData(ev, "sceneName", scene != null ? scene.getN() : "");
            WebViewUtils.sendEvent(mWebView, WebViewUtils.buildScript(ev));
        } catch (Exception ignored) {
        }
    }

    /**
     * The rewarded-video callbacks mirror the interstitial ones, and add started, ended and
     * rewarded events.
     */
    @Override
    public void onRewardedVideoAvailabilityChanged(boolean available) {
        try {
            JSONObject ev = WebViewUtils.buildEventData(EVENT_AVAILABLECHANGE);
            WebViewUtils.appendEventData(ev, "adType", ADTYPE_VIDEO);
            WebViewUtils.appendEventData(ev, "ready", available);
            WebViewUtils.sendEvent(mWebView, WebViewUtils.buildScript(ev));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onRewardedVideoAdShowed(Scene scene) {
        try {
            JSONObject ev = WebViewUtils.buildEventData(EVENT_SHOW);
            WebViewUtils.appendEventData(ev, "adType", ADTYPE_VIDEO);
            WebViewUtils.appendEventData(ev, "sceneName", scene != null ? scene.getN() : "");
            WebViewUtils.sendEvent(mWebView, WebViewUtils.buildScript(ev));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onRewardedVideoAdShowFailed(Scene scene, com.openmediation.sdk.utils.error.Error error) {
        try {
            JSONObject ev = WebViewUtils.buildEventData(EVENT_SHOWFAILED);
            WebViewUtils.appendEventData(ev, "adType", ADTYPE_VIDEO);
            WebViewUtils.appendEventData(ev, "sceneName", scene != null ? scene.getN() : "");
            WebViewUtils.appendEventData(ev, "code", error != null ? error.getErrorCode() : -1);
            WebViewUtils.appendEventData(ev, "msg", error != null ? error.getErrorMessage() : "");
            WebViewUtils.sendEvent(mWebView, WebViewUtils.buildScript(ev));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onRewardedVideoAdClicked(Scene scene) {
        try {
            JSONObject ev = WebViewUtils.buildEventData(EVENT_CLICK);
            WebViewUtils.appendEventData(ev, "adType", ADTYPE_VIDEO);
            WebViewUtils.appendEventData(ev, "sceneName", scene != null ? scene.getN() : "");
            WebViewUtils.sendEvent(mWebView, WebViewUtils.buildScript(ev));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onRewardedVideoAdClosed(Scene scene) {
        try {
            JSONObject ev = WebViewUtils.buildEventData(EVENT_CLOSE);
            WebViewUtils.appendEventData(ev, "adType", ADTYPE_VIDEO);
            WebViewUtils.appendEventData(ev, "sceneName", scene != null ? scene.getN() : "");
            WebViewUtils.sendEvent(mWebView, WebViewUtils.buildScript(ev));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onRewardedVideoAdStarted(Scene scene) {
        try {
            JSONObject ev = WebViewUtils.buildEventData(EVENT_STARTED);
            WebViewUtils.appendEventData(ev, "adType", ADTYPE_VIDEO);
            WebViewUtils.appendEventData(ev, "sceneName", scene != null ? scene.getN() : "");
            WebViewUtils.sendEvent(mWebView, WebViewUtils.buildScript(ev));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onRewardedVideoAdEnded(Scene scene) {
        try {
            JSONObject ev = WebViewUtils.buildEventData(EVENT_ENDED);
            WebViewUtils.appendEventData(ev, "adType", ADTYPE_VIDEO);
            WebViewUtils.appendEventData(ev, "sceneName", scene != null ? scene.getN() : "");
            WebViewUtils.sendEvent(mWebView, WebViewUtils.buildScript(ev));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onRewardedVideoAdRewarded(Scene scene) {
        try {
            JSONObject ev = WebViewUtils.buildEventData(EVENT_REWARDED);
            WebViewUtils.appendEventData(ev, "adType", ADTYPE_VIDEO);
            WebViewUtils.appendEventData(ev, "sceneName", scene != null ? scene.getN() : "");
            WebViewUtils.sendEvent(mWebView, WebViewUtils.buildScript(ev));
        } catch (Exception ignored) {
        }
    }

    /**
     * Handles {"adType":"video","sceneName":"s","extID":"e"}: a non-empty extID is set for that
     * scene before the ad is shown. Unknown ad types are ignored. A null data object throws here
     * and is caught.
     */
    private void showAd(JSONObject data) {
        try {
            String adType = data.optString("adType");
            String sceneName = data.optString("sceneName");
            if (ADTYPE_VIDEO.equals(adType)) {
                String extId = data.optString("extID");
                if (!TextUtils.isEmpty(extId)) {
                    RewardedVideoAd.setExtId(sceneName, extId);
                }
                RewardedVideoAd.showAd(sceneName);
            } else if (ADTYPE_INTERSTITIAL.equals(adType)) {
                InterstitialAd.showAd(sceneName);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Completes the handshake. The page first receives wv.init with the isEc flag, the position
     * and the end-card config, if a Config is cached. isJsLoaded must be set before the replay, or
     * reportShowEvent would only defer the report again. Availability is then pushed only for ad
     * types that are already ready.
     */
    private void jsLoad() {
        try {
            Config config = DataCache.getInstance().getFromMem("Config", Config.class);
            JSONObject initEvent = RequestBuilder.buildSDKInitEvent(EVENT_WV_INIT, isEc, PosManager.getInstance().getPosition(mPid), config != null ? config.getEcData() : null);
            WebViewUtils.sendEvent(mWebView, WebViewUtils.buildScript(initEvent));
            isJsLoaded = true;
            if (isReportShowCalled) {
                // The replay uses the current position for mPid, with the action taken from isEc:
                // pos_impr for 0 and ec_open otherwise. The arguments of the deferred call are not
                // kept.
                reportShowEvent(PosManager.getInstance().getPosition(mPid), isEc == 0 ? EVENT_POS_IMPR : EVENT_EC_OPEN);
            }
            if (RewardedVideoAd.isReady()) {
                JSONObject ev = WebViewUtils.buildEventData(EVENT_AVAILABLECHANGE);
                WebViewUtils.appendEventData(ev, "adType", ADTYPE_VIDEO);
                WebViewUtils.appendEventData(ev, "ready", true);
                WebViewUtils.sendEvent(mWebView, WebViewUtils.buildScript(ev));
            }
            if (InterstitialAd.isReady()) {
                JSONObject ev = WebViewUtils.buildEventData(EVENT_AVAILABLECHANGE);
                WebViewUtils.appendEventData(ev, "adType", ADTYPE_INTERSTITIAL);
                WebViewUtils.appendEventData(ev, "ready", true);
                WebViewUtils.sendEvent(mWebView, WebViewUtils.buildScript(ev));
            }
        } catch (Exception ignored) {
        }
    }

    private void sendTrackEvent(JSONObject event) {
        DeveloperLog.LogD("sendTrackEvent : " + (event != null ? event.toString() : ""));
        // Forwards the page's own event object, which may be null, with the position of this
        // bridge.
        LrHelper.report(PosManager.getInstance().getPosition(mPid), event);
    }

    /**
     * The event argument is not read: the activity gets only the position id.
     * FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application context, not
     * from an Activity.
     */
    private void openEc(JSONObject event) {
        Pos pos = PosManager.getInstance().getPosition(mPid);
        if (pos == null) {
            return;
        }
        Intent intent = new Intent(BTUtil.getApplication(), BTActivity.class);
        intent.putExtra("pid", mPid);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BTUtil.getApplication().startActivity(intent);
    }

    /**
     * While the page is loaded, this reports {"event":action,"tid":"sdk"} and pushes wv.show with
     * the position JSON. Otherwise it only records that a show is pending.
     */
    public void reportShowEvent(Pos pos, String action) {
        try {
            if (isJsLoaded) {
                isReportShowCalled = false;
                JSONObject data = new JSONObject();
                WebViewUtils.appendEventData(data, "event", action);
                WebViewUtils.appendEventData(data, "tid", "sdk");
                LrHelper.report(pos, data);
                JSONObject ev = WebViewUtils.buildEventData(EVENT_WV_SHOW);
                ev.put("pos", RequestBuilder.buildPositionJson(pos));
                WebViewUtils.sendEvent(mWebView, WebViewUtils.buildScript(ev));
            } else {
                isReportShowCalled = true;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reports, for example, {"event":"ec_close","tid":"sdk","data":{"dur":1500}}. It then resets
     * the loaded and hide-close state, so the next show waits for a fresh "jsLoaded".
     */
    public void sendCloseTrack(Pos pos, String action, long dur) {
        try {
            JSONObject data = new JSONObject();
            data.put("event", action);
            data.put("tid", "sdk");
            JSONObject duration = new JSONObject();
            duration.put("dur", dur);
            data.put("data", duration);
            LrHelper.report(pos, data);
            isJsLoaded = false;
            isHideCloseCalled = false;
            // Only for an end-card close: the end-card page is reloaded from its asset file, which
            // gives a new "jsLoaded" for the next display. A missing asset throws, and the
            // exception is swallowed.
            if (EVENT_EC_CLOSE.equals(action)) {
                EcWebView.getInstance().reload(pos.getEcid(), AssetsManager.getInstance().getById(pos.getEcid()).getFilePath());
            }
        } catch (Exception ignored) {
        }
    }

    public boolean isHideCloseCalled() {
        return isHideCloseCalled;
    }

    /**
     * Receives closePos, closeEc, hideClose, showClose and reload, with the message's "d" object,
     * which may be null.
     */
    public interface MessageListener {

        void onReceiveMessage(String method, JSONObject data);
    }
}
