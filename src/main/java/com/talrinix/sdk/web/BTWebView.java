/*
 * Sets up every instance in its constructor, so each page gets the same settings wherever it is
 * created.
 */
package com.talrinix.sdk.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Web view of a position or end-card page: JavaScript on, and files readable, since end cards
 * load from file://.
 */
public class BTWebView extends WebView {

    /**
     * The annotation only silences lint's warning about turning on JavaScript.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public BTWebView(Context context) {
        super(context);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
    }
}
