/*
 * Full-screen activity that reads a position id from its intent, finds the Pos through PosManager
 * and shows that position's end-card WebView, held by EcWebView per ecid, under a close button.
 * While it lives it is the listener for that ecid's page messages, whose close, hide and show
 * methods end the screen or toggle the button. onCreate reports the end-card open, and onDestroy
 * reports the close with the seconds shown before releasing the end-card page.
 */
package com.talrinix.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.talrinix.sdk.core.AssetsManager;
import com.talrinix.sdk.core.PosManager;
import com.talrinix.sdk.utils.model.Pos;
import com.talrinix.sdk.view.BTFullScreenDialog;
import com.talrinix.sdk.web.BTJsBridge;
import com.talrinix.sdk.web.EcWebView;

import org.json.JSONObject;

/**
 * End-card screen, started by the page bridge's openEc with the extra "pid". It shows the
 * preloaded end-card page of that position's ecid and takes the page's close messages.
 */
public class BTActivity extends Activity implements EcWebView.DispatchJsMessageListener {

    private Pos mPos;
    private Button mCloseBtn;
    private long mDisplayTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // pid selects the Pos, whose ecid then keys every EcWebView call in this activity.
        int pid = getIntent().getIntExtra("pid", 0);
        mPos = PosManager.getInstance().getPosition(pid);
        int ecId = mPos.getEcid();

        FrameLayout layout = new FrameLayout(this);
        mCloseBtn = BTFullScreenDialog.addPageAndCloseButton(layout, EcWebView.getInstance().getEcWeb(ecId));
        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The page may have asked to hide the button before this screen listened.
        if (EcWebView.getInstance().isHideCloseCalled(ecId)) {
            mCloseBtn.setVisibility(View.GONE);
        }
        setContentView(layout);

        // Pid and listener are set before any reload below, so the reloaded page's messages
        // already find this screen as listener.
        EcWebView.getInstance().setPid(ecId, pid);
        EcWebView.getInstance().setDispatchMessageListener(ecId, this);
        // The preloaded page has no ecps; with them, the page is loaded again.
        if (!TextUtils.isEmpty(mPos.getEcps())) {
            EcWebView.getInstance().reload(ecId, AssetsManager.getInstance().getDisplayUrl(mPos));
        }
        // onDestroy reports whole seconds since this moment; for example, 4900 ms shown gives 4
        // after integer division.
        mDisplayTime = System.currentTimeMillis();
        EcWebView.getInstance().reportEcShow(mPos, BTJsBridge.EVENT_EC_OPEN);
    }

    @Override
    public void onReceiveMessage(String method, JSONObject data) {
        // Methods other than these three are ignored.
        if (BTJsBridge.METHOD_CLOSE_ENDCARD.equals(method)) {
            finish();
        } else if (BTJsBridge.METHOD_HIDE_CLOSE.equals(method)) {
            updateCloseBtnVisibility(View.GONE);
        } else if (BTJsBridge.METHOD_SHOW_CLOSE.equals(method)) {
            updateCloseBtnVisibility(View.VISIBLE);
        }
    }

    /**
     * Page messages arrive off the UI thread.
     */
    private void updateCloseBtnVisibility(final int visibility) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCloseBtn.setVisibility(visibility);
            }
        });
    }

    @Override
    protected void onDestroy() {
        EcWebView.getInstance().reportEcClose(mPos, BTJsBridge.EVENT_EC_CLOSE,
                (System.currentTimeMillis() - mDisplayTime) / 1000);
        // The close is reported before the page for this ecid is released.
        EcWebView.getInstance().release(mPos.getEcid());
        super.onDestroy();
    }
}
