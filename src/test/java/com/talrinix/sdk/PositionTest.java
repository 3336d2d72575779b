/*
 * Tests how positions are shown. Position 1 (type 0 in config()) goes into a container the caller
 * gives, and position 2 (type 1) goes into a BTFullScreenDialog. Each test runs init first so the
 * pages are downloaded, then builds positions on a new activity. Views, dialogs and web view calls
 * are read back through Robolectric shadows and each page's last event. It also covers shows that
 * are refused, destroy, and pause and resume reaching every live page.
 */
package com.talrinix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.talrinix.sdk.web.BTWebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

public class PositionTest extends SdkTestBase {

    private Activity mActivity;

    @Before
    public void initSdk() throws Exception {
        assertEquals("success", init("key-1"));
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The dialog's layout: the page, then the close button.
     */
    private static ViewGroup layoutOf(Dialog dialog) {
        // android.R.id.content is the frame that setContentView fills, so its child 0 is the
        // FrameLayout the dialog built.
        return (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void containerPositionShowsItsPageAndReportsTheShow() throws Exception {
        BTPosition position = new BTPosition(mActivity, 1);
        position.load("home");
        assertTrue(position.canDisplay());
        FrameLayout container = new FrameLayout(mActivity);
        position.showInContainer(container);

        BTWebView page = (BTWebView) container.getChildAt(0);
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(page).getLastLoadDataWithBaseURL();
        // The page is loaded from the downloaded content, with the position's own URL as its base.
        assertEquals(mBase + "/pos1.html", loaded.baseUrl);
        assertEquals(PAGE_1, loaded.data);
        post(page, "{\"m\":\"jsLoaded\"}");
        JSONObject show = lastEvent(page);
        assertEquals("wv.show", show.getString("event"));
        assertEquals("home", show.getJSONObject("pos").getString("source"));
        // The impression report carries the id of the position shown.
        assertEquals(1, report("pos_impr").getJSONObject("pos").getInt("id"));
    }

    @Test
    public void fullScreenPositionShowsInADialogUntilClosed() throws Exception {
        BTPosition position = new BTPosition(mActivity, 2);
        position.load("level-end");
        position.showFullScreen(mActivity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        BTWebView page = (BTWebView) layoutOf(dialog).getChildAt(0);
        // Child order comes from addPageAndCloseButton: the page, then the button.
        Button close = (Button) layoutOf(dialog).getChildAt(1);
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(page).getLastLoadDataWithBaseURL();
        assertEquals(PAGE_2, loaded.data);

        post(page, "{\"m\":\"hideClose\"}");
        // Close button visibility follows the page's messages.
        assertEquals(View.GONE, close.getVisibility());
        post(page, "{\"m\":\"showClose\"}");
        assertEquals(View.VISIBLE, close.getVisibility());

        // Shown for 1.1 s: 1 s, or 2 on a slow machine.
        Thread.sleep(1100);
        close.performClick();
        // Clicking the button dismisses the dialog.
        assertFalse(dialog.isShowing());
        assertEquals(1.5, report("pos_close").getJSONObject("data").getInt("dur"), 0.5);
        // Detached and loaded again for the next show.
        assertNull(page.getParent());
        // A new load record, compared by identity, shows the page was loaded again after closing.
        assertNotSame(loaded, shadowOf(page).getLastLoadDataWithBaseURL());

        position.showFullScreen(mActivity);
        post(page, "{\"m\":\"closePos\"}");
        // closePos from the page dismisses the dialog, like the button does.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void showsAreRefusedWhereTheyDoNotFit() throws Exception {
        BTPosition container = new BTPosition(mActivity, 1);
        // Position 1 is type 0, so a full-screen show makes no dialog.
        container.showFullScreen(mActivity);
        assertNull(ShadowDialog.getLatestDialog());

        BTPosition fullScreen = new BTPosition(mActivity, 2);
        FrameLayout layout = new FrameLayout(mActivity);
        fullScreen.showInContainer(layout);
        // Position 2 is type 1, so a container show adds nothing.
        assertEquals(0, layout.getChildCount());
        fullScreen.showFullScreen(mActivity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // While its dialog is showing, the position cannot be shown again.
        assertFalse(fullScreen.canDisplay());
        fullScreen.showFullScreen(mActivity);
        // The same dialog is still the latest, so the second show made none.
        assertSame(dialog, ShadowDialog.getLatestDialog());

        BTPosition unknown = new BTPosition(mActivity, 99);
        unknown.load("home");
        // Id 99 is not in config(), so it can never be shown, even after load.
        assertFalse(unknown.canDisplay());
    }

    @Test
    public void destroyClosesTheDialogAndReleasesThePage() throws Exception {
        BTPosition position = new BTPosition(mActivity, 2);
        position.showFullScreen(mActivity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        BTWebView page = (BTWebView) layoutOf(dialog).getChildAt(0);

        position.destroy();
        // destroy dismisses the dialog the position opened.
        assertFalse(dialog.isShowing());
        assertTrue(shadowOf(page).wasDestroyCalled());
        // The "sdk" interface is removed along with the page.
        assertNull(shadowOf(page).getJavascriptInterface("sdk"));
        TalriNix.onResume(mActivity);
        // A destroyed page gets no lifecycle events.
        assertNull(shadowOf(page).getLastEvaluatedJavascript());
    }

    @Test
    public void lifecycleEventsReachEveryLivePage() throws Exception {
        FrameLayout container = new FrameLayout(mActivity);
        new BTPosition(mActivity, 1).showInContainer(container);
        new BTPosition(mActivity, 2).showFullScreen(mActivity);
        BTWebView first = (BTWebView) container.getChildAt(0);
        BTWebView second = (BTWebView) layoutOf(ShadowDialog.getLatestDialog()).getChildAt(0);

        TalriNix.onPause(mActivity);
        // onPause reaches both the container page and the dialog page.
        assertEquals("wv.pause", lastEvent(first).getString("event"));
        assertEquals("wv.pause", lastEvent(second).getString("event"));
        TalriNix.onResume(mActivity);
        assertEquals("wv.resume", lastEvent(first).getString("event"));
        assertEquals("wv.resume", lastEvent(second).getString("event"));
    }
}
