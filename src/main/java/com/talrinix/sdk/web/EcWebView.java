/*
 * Keeps one preloaded WebView and bridge for each end-card id that AssetsManager knows. init
 * creates them, and positions that show an end card reuse them. A screen that shows an end card
 * sets the pid, registers a dispatch listener and attaches the view. reportEcShow and
 * reportEcClose route through the bridge of that card. release detaches the listener and the view
 * but keeps the page loaded for the next use. One instance is created lazily through the holder
 * class.
 */
package com.talrinix.sdk.web;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.talrinix.sdk.core.AssetsManager;
import com.talrinix.sdk.utils.BTHandler;
import com.talrinix.sdk.utils.model.Pos;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class EcWebView {

    /**
     * The maps are keyed by end-card id and read from the UI thread and from JavaScript bridge
     * threads, so they are concurrent maps; get returns null for an id that is not present.
     */
    private Map<Integer, BTWebView> mEcWebs = new ConcurrentHashMap<>();
    private Map<Integer, BTJsBridge> mJsBridges = new ConcurrentHashMap<>();
    private Map<Integer, DispatchJsMessageListener> mListeners = new ConcurrentHashMap<>();

    public static EcWebView getInstance() {
        return EcHolder.INSTANCE;
    }

    private EcWebView() {
    }

    /**
     * Runs later on the UI thread, where WebViews have to be created; until then every lookup
     * finds nothing. Each bridge starts as an end card (isEc 1) with pid 0 until setPid is called.
     */
    public void init(final Context context) {
        BTHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Integer ecId : AssetsManager.getInstance().getEc().keySet()) {
                    BTWebView ecWebView = new BTWebView(context.getApplicationContext());
                    BTJsBridge jsBridge = new BTJsBridge();
                    jsBridge.injectJavaScriptAndPosition(0, 1, ecWebView);
                    jsBridge.setMessageListener(new JsMsgListener(AssetsManager.getInstance().getById(ecId).getId()));
                    ecWebView.loadUrl(AssetsManager.getInstance().getById(ecId).getFilePath());

                    mEcWebs.put(ecId, ecWebView);
                    mJsBridges.put(ecId, jsBridge);
                }
            }
        });
    }

    /**
     * Does nothing for an unknown end-card id.
     */
    public void setPid(int ecId, int pid) {
        if (mJsBridges != null && mJsBridges.containsKey(ecId)) {
            mJsBridges.get(ecId).setPid(pid);
        }
    }

    /**
     * "reload" is handled here by reloading this end card's file. Other methods go to the dispatch
     * listener registered for the ecId. When none is registered, the last hideClose or showClose is
     * kept on the bridge for the next end-card screen and the others are dropped.
     */
    private static class JsMsgListener implements BTJsBridge.MessageListener {

        /**
         * The id of the end card whose reload and messages this listener handles.
         */
        private int ecId;

        JsMsgListener(int ecId) {
            this.ecId = ecId;
        }

        @Override
        public void onReceiveMessage(String method, JSONObject data) {
            try {
                if (BTJsBridge.METHOD_RELOAD.equals(method)) {
                    EcWebView.getInstance().reload(ecId, AssetsManager.getInstance().getById(ecId).getFilePath());
                } else {
                    if (EcWebView.getInstance().mListeners.containsKey(ecId)) {
                        EcWebView.getInstance().mListeners.get(ecId).onReceiveMessage(method, data);
                    } else if (BTJsBridge.METHOD_HIDE_CLOSE.equals(method)
                            || BTJsBridge.METHOD_SHOW_CLOSE.equals(method)) {
                        EcWebView.getInstance().mJsBridges.get(ecId).isHideCloseCalled =
                                BTJsBridge.METHOD_HIDE_CLOSE.equals(method);
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * A null listener is ignored. A second listener for the same id replaces the first.
     */
    public void setDispatchMessageListener(int ecId, DispatchJsMessageListener listener) {
        if (mListeners != null && listener != null) {
            mListeners.put(ecId, listener);
        }
    }

    public BTWebView getEcWeb(int ecId) {
        return mEcWebs.get(ecId);
    }

    /**
     * Returns early when there is no view or no url. The runnable checks the map again when it
     * runs on the UI thread. clearHistory removes the back-navigation history left by earlier
     * loads.
     */
    public void reload(final int ecId, final String url) {
        if (getEcWeb(ecId) == null || TextUtils.isEmpty(url)) {
            return;
        }
        BTHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mEcWebs != null && mEcWebs.containsKey(ecId)) {
                    BTWebView ecWebView = mEcWebs.get(ecId);
                    ecWebView.loadUrl(url);
                    ecWebView.clearHistory();
                }
            }
        });
    }

    /**
     * Returns false for an unknown id, and also before init has run.
     */
    public boolean isHideCloseCalled(int ecId) {
        if (mJsBridges != null && mJsBridges.containsKey(ecId)) {
            return mJsBridges.get(ecId).isHideCloseCalled();
        }
        return false;
    }

    /**
     * Routed by pos.getEcid(), so pos must not be null; unknown ids are ignored.
     */
    public void reportEcShow(Pos pos, String action) {
        if (mJsBridges != null && mJsBridges.containsKey(pos.getEcid())) {
            mJsBridges.get(pos.getEcid()).reportShowEvent(pos, action);
        }
    }

    public void reportEcClose(Pos pos, String action, long dur) {
        if (mJsBridges != null && mJsBridges.containsKey(pos.getEcid())) {
            mJsBridges.get(pos.getEcid()).sendCloseTrack(pos, action, dur);
        }
    }

    /**
     * Does not destroy the WebView or its bridge. Once the listener is removed, later hide or show
     * close messages are stored on the bridge. removeView runs on the calling thread, so callers
     * should be on the UI thread.
     */
    public void release(int ecId) {
        if (mListeners != null && mListeners.containsKey(ecId)) {
            mListeners.remove(ecId);
        }
        if (mJsBridges != null && mJsBridges.containsKey(ecId)) {
            mJsBridges.get(ecId).setPid(0);
        }
        if (mEcWebs != null && mEcWebs.containsKey(ecId) && mEcWebs.get(ecId).getParent() != null) {
            ((ViewGroup) mEcWebs.get(ecId).getParent()).removeView(mEcWebs.get(ecId));
        }
    }

    private static final class EcHolder {
        private static final EcWebView INSTANCE = new EcWebView();
    }

    /**
     * Receives every end-card message except reload, which JsMsgListener handles itself.
     */
    public interface DispatchJsMessageListener {

        void onReceiveMessage(String method, JSONObject data);
    }
}
