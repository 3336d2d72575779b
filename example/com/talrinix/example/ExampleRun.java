/*
 * Drives ExampleActivity through setup under Robolectric and idles the main looper until the
 * activity logs an init result or 30 s pass. It then finds the banner WebView in the activity's
 * content view and the full-screen WebView in the latest dialog. Next it stands in for each page's
 * script by posting bridge messages, pauses and resumes the activity, has the full-screen page ask
 * to close, and tears the activity down. PrintingWebView replaces the WebView shadow, so every
 * load and every script the SDK evaluates is printed along the way.
 */
package com.talrinix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.talrinix.sdk.web.BTJsBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs ExampleActivity under Robolectric against the server that example/run started, and prints
 * what happens. No JavaScript runs here, so where a page's script would post a message, this
 * posts it through the page's "sdk" interface, as the WebView would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExampleRun.PrintingWebView.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        System.out.println("== start ExampleActivity");
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        // The init result comes back through the main looper, so the looper is idled every 50 ms
        // until the first TAG line appears or 30000 ms have passed.
        long deadline = System.currentTimeMillis() + 30000;
        while (ShadowLog.getLogsForTag(ExampleActivity.TAG).isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        if (ShadowLog.getLogsForTag(ExampleActivity.TAG).isEmpty()) {
            System.out.println("== no init result after 30 s");
            return;
        }
        System.out.println("== " + ShadowLog.getLogsForTag(ExampleActivity.TAG).get(0).msg);
        // No dialog means nothing was shown full screen, so there is nothing more to drive.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null) {
            return;
        }
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        // The casts assume the activity's FrameLayout is the first child of content and the
        // banner's WebView is that layout's first child, with the full-screen WebView first in the
        // dialog's layout; another view tree breaks them.
        WebView banner = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        ViewGroup dialogLayout = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        WebView fullScreen = (WebView) dialogLayout.getChildAt(0);

        System.out.println("== the pages' scripts post jsLoaded");
        post(banner, "{\"m\":\"jsLoaded\"}");
        post(fullScreen, "{\"m\":\"jsLoaded\"}");
        System.out.println("== the app pauses and resumes");
        // Pausing and resuming passes through TalriNix.onPause and TalriNix.onResume between the
        // two rounds of posted messages.
        controller.pause().resume();
        System.out.println("== the full-screen page posts closePos");
        post(fullScreen, "{\"m\":\"closePos\"}");
        // Handling closePos may post work to the main thread, so the looper is idled before the
        // dialog's state is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== full-screen dialog showing: " + dialog.isShowing());
        // Time for the last reports to reach the server.
        Thread.sleep(1000);
        // Destroying runs ExampleActivity.onDestroy, which destroys both positions.
        controller.pause().stop().destroy();
    }

    /**
     * Calls the object the SDK registered under "sdk" directly on the test thread, as the WebView
     * would on a script's call; the cast assumes it is a BTJsBridge.
     */
    private static void post(WebView page, String message) {
        ((BTJsBridge) shadowOf(page).getJavascriptInterface("sdk")).postMessage(message);
    }

    /**
     * Prints what each web view loads and every script the SDK runs in a page.
     */
    @Implements(WebView.class)
    public static class PrintingWebView extends ShadowWebView {

        @Override
        @Implementation
        protected void loadUrl(String url) {
            super.loadUrl(url);
            System.out.println("web view loads " + url);
        }

        @Override
        @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
                String historyUrl) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            // Only the length is printed, because data holds the whole page HTML.
            System.out.println("web view loads " + data.length() + " characters of page, base URL " + baseUrl);
        }

        @Override
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            // A page loaded as data is named by its base URL, otherwise by the last loaded URL;
            // only the text after the last slash is printed.
            String page = getLastLoadDataWithBaseURL() != null ? getLastLoadDataWithBaseURL().baseUrl : getLastLoadedUrl();
            System.out.println("page " + page.substring(page.lastIndexOf('/') + 1) + " <- " + script);
        }
    }
}
