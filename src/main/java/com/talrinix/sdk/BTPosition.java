/*
 * Wraps one configured position in a WebView that shows its HTML either inside a caller's
 * container (type 0) or in a full-screen dialog (type 1). The constructor looks the position up in
 * PosManager and builds the WebView and JS bridge on the UI thread. After that, load,
 * showInContainer or showFullScreen fill the WebView from the position's URL and file, and
 * mIsLoaded records whether that content is already in place. The bridge sends page messages back
 * through onReceiveMessage, and closing the dialog reports how long it was shown, detaches the
 * WebView and reloads it for the next show. destroy dismisses the dialog, releases the bridge and
 * WebView, and unregisters from PosManager.
 */
package com.talrinix.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.talrinix.sdk.core.PosManager;
import com.talrinix.sdk.utils.BTHandler;
import com.talrinix.sdk.utils.DeveloperLog;
import com.talrinix.sdk.utils.WebViewUtils;
import com.talrinix.sdk.utils.model.Pos;
import com.talrinix.sdk.view.BTFullScreenDialog;
import com.talrinix.sdk.web.BTJsBridge;
import com.talrinix.sdk.web.BTWebView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class BTPosition implements BTJsBridge.MessageListener, DialogInterface.OnDismissListener {

    private int                      mPositionId;
    private BTWebView                mWebView;
    /**
     * Set once the HTML has been put into the WebView, so a show call does not load it again;
     * cleared in removeFromParent until the reload posted there has run.
     */
    private AtomicBoolean            mIsLoaded    = new AtomicBoolean(false);
    private Pos                      mPos;
    private BTJsBridge               mBTJsBridge;
    private BTFullScreenDialog       mDialog;
    /**
     * Wall-clock millis when the full-screen dialog was last shown; onDismiss subtracts it to get
     * the seconds on screen.
     */
    private long                     mDisplayTime = 0;

    public BTPosition(final Context context, final int positionId) {
        mPositionId = positionId;

        DeveloperLog.LogD("bt.time", "called pos  : " + mPositionId + " create");

        // A null Pos leaves the WebView and bridge unset, so canDisplay returns false and load and
        // both show methods do nothing.
        mPos = PosManager.getInstance().getPosition(positionId);
        if (null != mPos) {
            // The WebView is built on the UI thread; until this task has run, mWebView is null and
            // canDisplay returns false.
            BTHandler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWebView = new BTWebView(context);
                    mWebView.setBackgroundColor(Color.TRANSPARENT);
                    mBTJsBridge = new BTJsBridge();
                    mBTJsBridge.injectJavaScriptAndPosition(positionId, 0, mWebView);
                    mBTJsBridge.setMessageListener(BTPosition.this);
                }
            });
        }
        // The instance is added to PosManager even when the lookup above returned null.
        PosManager.getInstance().add(positionId, this);
    }

    public void load(String source) {

        DeveloperLog.LogD("bt.time", "called pos  : " + mPositionId + " load");
        if (null == mPos) {
            return;
        }
        // The source is stored on the Pos before the display check, so it is kept even when the
        // preload is skipped.
        mPos.setSource(source);
        // Preloads only when display is allowed right now; otherwise mIsLoaded stays false and the
        // show methods load the content on demand.
        if (canDisplay()) {
            BTHandler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadDataWithBaseURL(mPos.getUrl(), mPos.getFile(), "text/html", "utf-8", null);
                    mWebView.clearHistory();
                    mIsLoaded.set(true);
                }
            });
        }
    }

    public boolean canDisplay() {
        if (mWebView == null || mPos == null) {
            DeveloperLog.LogD("Position canDisplay false : WebView = null || Position = null");
            return false;
        }
        // A full-screen position whose dialog is already up cannot be shown again; every other
        // check is left to PosManager.
        if (mPos.getType() == 1 && mDialog != null && mDialog.isShowing()) {
            return false;
        }
        return PosManager.getInstance().canDisplay(mPos);
    }

    public void showInContainer(final ViewGroup container) {
        DeveloperLog.LogD("bt.time", "called pos  : " + mPositionId + " show");
        if (!canDisplay()) {
            DeveloperLog.LogD("Position show failed : cannot display");
            return;
        }
        if (mPos.getType() != 0) {
            DeveloperLog.LogD("Position show type error : need type 0, but type is " + mPos.getType());
            return;
        }
        BTHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A View can have only one parent, so the WebView is detached from any earlier
                // container before addView, which would throw otherwise.
                if (mWebView.getParent() != null) {
                    ViewGroup parent = (ViewGroup) mWebView.getParent();
                    parent.removeView(mWebView);
                }
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                container.addView(mWebView, layoutParams);

                // Loads only if neither load nor an earlier show has already filled the WebView.
                if (!mIsLoaded.get()) {
                    mIsLoaded.set(true);
                    mWebView.loadDataWithBaseURL(mPos.getUrl(), mPos.getFile(), "text/html", "utf-8", null);
                    mWebView.clearHistory();
                }
                // An impression is reported on every show that passes the checks, even when the
                // content was already loaded.
                mBTJsBridge.reportShowEvent(mPos, BTJsBridge.EVENT_POS_IMPR);
            }
        });
    }

    public void showFullScreen(final Context context) {
        DeveloperLog.LogD("bt.time", "called pos  : " + mPositionId + " show");
        if (!canDisplay()) {
            DeveloperLog.LogD("Position show failed : cannot display");
            return;
        }
        if (mPos.getType() != 1) {
            DeveloperLog.LogD("Position show type error : need type 1, but type is " + mPos.getType());
            return;
        }
        BTHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Loads on demand when the content is not yet in the WebView, before the WebView
                // is handed to the dialog.
                if (!mIsLoaded.get()) {
                    mWebView.loadDataWithBaseURL(mPos.getUrl(), mPos.getFile(), "text/html", "utf-8", null);
                    mWebView.clearHistory();
                }
                // A new dialog is built on each show, and the listener makes onDismiss run
                // whenever it closes, for any cause.
                mDialog = new BTFullScreenDialog(context, mWebView);
                mDialog.setOnDismissListener(BTPosition.this);
                mDialog.show();
                // Start time for the duration that onDismiss reports.
                mDisplayTime = System.currentTimeMillis();
                mBTJsBridge.reportShowEvent(mPos, BTJsBridge.EVENT_POS_IMPR);
            }
        });
    }

    public void destroy() {
        DeveloperLog.LogD("bt.time", "called pos  : " + mPositionId + " destroy");
        // Dismissing first lets onDismiss report the close while the bridge is still alive, since
        // its release is only posted afterwards.
        dismiss();

        BTHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mBTJsBridge != null) {
                    mBTJsBridge.release();
                }
                WebViewUtils.release(mWebView);
            }
        });
        // Undoes the registration made in the constructor.
        PosManager.getInstance().remove(mPositionId);
    }

    /**
     * Handles actions the page sends through the JS bridge. Close dismisses the dialog, show and
     * hide close toggle the dialog's close button only while it is showing, and reload puts the
     * position's file back into the WebView.
     */
    @Override
    public void onReceiveMessage(String action, JSONObject params) {
        if (BTJsBridge.METHOD_CLOSE_POSITION.equals(action)) {
            dismiss();
        } else if (BTJsBridge.METHOD_SHOW_CLOSE.equals(action)) {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.updateCloseBtnVisibility(View.VISIBLE);
            }
        } else if (BTJsBridge.METHOD_HIDE_CLOSE.equals(action)) {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.updateCloseBtnVisibility(View.GONE);
            }
        } else if (BTJsBridge.METHOD_RELOAD.equals(action)) {
            if (mWebView != null && mPos != null) {
                BTHandler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.loadDataWithBaseURL(mPos.getUrl(), mPos.getFile(), "text/html", "utf-8", null);
                        mWebView.clearHistory();
                    }
                });
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (mBTJsBridge != null) {
            // Duration in whole seconds; the long division truncates before rounding, so 4700 ms
            // on screen gives 4700 / 1000 = 4.
            mBTJsBridge.sendCloseTrack(mPos, BTJsBridge.EVENT_POS_CLOSE,
                    Math.round((System.currentTimeMillis() - mDisplayTime) / 1000));
        }
        // Detaching and reloading reset the page, so the next showFullScreen starts from fresh
        // content.
        removeFromParent();
    }

    /**
     * Sends a resume event script to the page; any exception is swallowed so the lifecycle call
     * cannot fail.
     */
    public void onResume(Activity activity) {
        try {
            WebViewUtils.sendEvent(mWebView, WebViewUtils.buildScript(WebViewUtils.buildEventData(BTJsBridge.EVENT_WV_RESUME)));
        } catch (Exception e) {

        }
    }

    /**
     * Pause counterpart of onResume, with exceptions swallowed the same way.
     */
    public void onPause(Activity activity) {
        try {
            WebViewUtils.sendEvent(mWebView, WebViewUtils.buildScript(WebViewUtils.buildEventData(BTJsBridge.EVENT_WV_PAUSE)));
        } catch (Exception e) {

        }
    }

    /**
     * Dismissing a showing dialog triggers onDismiss; when no dialog is showing, nothing happens.
     */
    private void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    private void removeFromParent() {
        // Cleared at once so that a show arriving before the posted reload has run loads the
        // content itself.
        mIsLoaded.set(false);

        if (mWebView != null) {
            BTHandler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mWebView.getParent() != null) {
                        ViewGroup parent = (ViewGroup) mWebView.getParent();
                        parent.removeView(mWebView);
                    }

                    DeveloperLog.LogD("bt.time", "pos  : " + mPositionId + " reload");
                    // Reloading from the Pos restores the page's initial state for the next
                    // display.
                    mWebView.loadDataWithBaseURL(mPos.getUrl(), mPos.getFile(), "text/html", "utf-8", null);
                    mWebView.clearHistory();
                    mIsLoaded.set(true);
                }
            });
        }
    }
}
