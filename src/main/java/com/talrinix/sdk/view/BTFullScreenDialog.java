/*
 * Shows a position's web view full screen, using the platform's black, no-title fullscreen theme.
 * The content is a FrameLayout with the page at child 0 and a close button at child 1, and
 * clicking the button dismisses the dialog. addPageAndCloseButton is static and takes any
 * FrameLayout, so the same page-and-button layout can be built outside this dialog.
 */
package com.talrinix.sdk.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.talrinix.sdk.utils.BTHandler;
import com.talrinix.sdk.web.BTWebView;

/**
 * Full-screen dialog of a type-1 position: its page with a close button on top.
 */
public class BTFullScreenDialog extends Dialog {

    private Button mCloseBtn;

    public BTFullScreenDialog(Context context, BTWebView webView) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout layout = new FrameLayout(context);
        mCloseBtn = addPageAndCloseButton(layout, webView);
        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The layout is the dialog's whole content, so the dialog content frame's first child is
        // this FrameLayout.
        setContentView(layout);
    }

    /**
     * Page messages arrive off the UI thread.
     */
    public void updateCloseBtnVisibility(final int visibility) {
        BTHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // visibility is a View constant such as View.VISIBLE or View.GONE. Setting it has
                // to happen on the UI thread.
                mCloseBtn.setVisibility(visibility);
            }
        });
    }

    /**
     * Fills layout with the page and a close button in its top right corner, which it returns.
     */
    public static Button addPageAndCloseButton(FrameLayout layout, BTWebView webView) {
        // The page is added first. FrameLayout draws later children on top, so the button stays
        // above the full-size page.
        layout.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        Button closeBtn = new Button(layout.getContext());
        closeBtn.setText("Close");
        // Gravity.END is the right edge in left-to-right layouts and the left edge in
        // right-to-left ones.
        layout.addView(closeBtn, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        return closeBtn;
    }
}
