/*
 * Tests the messages that a position page and its end-card page send through their "sdk"
 * JavaScript interface, and the events that come back. Each test starts from position 1, loaded
 * with source "home" and shown in a container. mPage is its web view and mEcPage is the page held
 * for end card 100. Messages go straight to the bridge through post, and each reply is read as the
 * last script the page ran.
 */
package com.talrinix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.openmediation.sdk.utils.model.Scene;
import com.talrinix.sdk.web.BTJsBridge;
import com.talrinix.sdk.web.BTWebView;
import com.talrinix.sdk.web.EcWebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

public class BridgeTest extends SdkTestBase {

    private Activity mActivity;
    private BTPosition mPosition;
    private BTWebView mPage;
    private BTWebView mEcPage;

    /**
     * Position 1 shown in a container; its page and the preloaded end-card page.
     */
    @Before
    public void showPosition() throws Exception {
        // Position 1 and end card 100 exist only after init has downloaded config().
        assertEquals("success", init("key-1"));
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mPosition = new BTPosition(mActivity, 1);
        mPosition.load("home");
        FrameLayout container = new FrameLayout(mActivity);
        mPosition.showInContainer(container);
        // showInContainer puts the position's page at child 0 of the container.
        mPage = (BTWebView) container.getChildAt(0);
        // 100 is the ecid of position 1 in config().
        mEcPage = EcWebView.getInstance().getEcWeb(100);
    }

    @Test
    public void jsLoadedSendsInitAndReplaysTheShow() throws Exception {
        post(mPage, "{\"m\":\"jsLoaded\"}");
        assertEquals("wv.show", lastEvent(mPage).getString("event"));

        post(mPage, "{\"m\":\"jsLoaded\"}");
        JSONObject init = lastEvent(mPage);
        assertEquals("wv.init", init.getString("event"));
        assertEquals(1, init.getJSONObject("pos").getInt("id"));
        // "Play now" is ecData.title in config(), so the init event carries the config's ecData
        // unchanged.
        assertEquals("Play now", init.getJSONObject("ecData").getString("title"));
    }

    @Test
    public void trackEventsReachLogUrlAndReloadLoadsThePageAgain() throws Exception {
        post(mPage, "{\"m\":\"sendTrackEvent\",\"d\":{\"event\":\"level_up\",\"data\":{\"level\":3}}}");
        // report waits for the POST to logUrl whose query names level_up, then parses that
        // request's body.
        JSONObject report = report("level_up");
        assertEquals(3, report.getJSONObject("data").getInt("level"));
        // The source is the one given to load during setup.
        assertEquals("home", report.getJSONObject("pos").getString("source"));

        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(mPage).getLastLoadDataWithBaseURL();
        post(mPage, "{\"m\":\"reload\"}");
        // assertNotSame compares identity, so a new load record proves the page loaded again even
        // though its data is the same.
        assertNotSame(loaded, shadowOf(mPage).getLastLoadDataWithBaseURL());
        assertEquals(PAGE_1, shadowOf(mPage).getLastLoadDataWithBaseURL().data);
    }

    private ActivityController<BTActivity> openEc() {
        post(mPage, "{\"m\":\"openEc\"}");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // pid is the id of the position that opened the end card, 1 here.
        assertEquals(1, intent.getIntExtra("pid", 0));
        // setup runs create, start and resume, so the end-card screen is fully built.
        return Robolectric.buildActivity(BTActivity.class, intent).setup();
    }

    private static ViewGroup layoutOf(Activity activity) {
        // The content frame's first child is the layout the screen passed to setContentView.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void openEcShowsTheEndCardUntilItsPageClosesIt() throws Exception {
        post(mEcPage, "{\"m\":\"jsLoaded\"}");
        ActivityController<BTActivity> controller = openEc();
        // The preloaded page object itself is moved into the screen, at child 0; no new one is
        // made.
        assertSame(mEcPage, layoutOf(controller.get()).getChildAt(0));
        assertEquals(View.VISIBLE, layoutOf(controller.get()).getChildAt(1).getVisibility());
        // The query "from=banner" is the ecps of position 1 in config(), added to the unzipped
        // index.html.
        assertTrue(shadowOf(mEcPage).getLastLoadedUrl().endsWith("/talrinix/100/index.html?from=banner"));
        assertEquals(1, report("ec_open").getJSONObject("pos").getInt("id"));
        assertEquals("wv.show", lastEvent(mEcPage).getString("event"));

        // Shown for 1.1 s: 1 s, or 2 on a slow machine.
        Thread.sleep(1100);
        post(mEcPage, "{\"m\":\"closeEc\"}");
        assertTrue(controller.get().isFinishing());
        // Robolectric runs no lifecycle step on its own; finish only marks the activity. Pause,
        // stop and destroy are driven here before the close report is read.
        controller.pause().stop().destroy();
        assertEquals(1.5, report("ec_close").getJSONObject("data").getInt("dur"), 0.5);
        // After closing, the page is detached from the screen.
        assertNull(mEcPage.getParent());
        // The page is loaded again without the position's query.
        assertTrue(shadowOf(mEcPage).getLastLoadedUrl().endsWith("/talrinix/100/index.html"));
    }

    @Test
    public void endCardCloseButtonFollowsThePage() throws Exception {
        // Asked before the screen listens, so the screen starts without its button.
        post(mEcPage, "{\"m\":\"hideClose\"}");
        ActivityController<BTActivity> controller = openEc();
        // Child 1 of the layout is the close button, after the page at child 0.
        View close = layoutOf(controller.get()).getChildAt(1);
        assertEquals(View.GONE, close.getVisibility());
        post(mEcPage, "{\"m\":\"showClose\"}");
        assertEquals(View.VISIBLE, close.getVisibility());
        // Clicking the button finishes the screen, the same way closeEc does.
        close.performClick();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void adsGoToTheAdSdkAndItsCallbacksReachEveryLivePage() throws Exception {
        // The stand-in has no ad network, so every show fails, on every live page.
        post(mPage, "{\"m\":\"showAd\",\"d\":{\"adType\":\"video\",\"sceneName\":\"bonus\",\"extID\":\"u1\"}}");
        // The failure event reaches both pages, not only the page that asked for the show.
        for (BTWebView page : new BTWebView[]{mPage, mEcPage}) {
            JSONObject failed = lastEvent(page);
            assertEquals("ad.showFailed", failed.getString("event"));
            assertEquals("video", failed.getString("adType"));
            assertEquals("bonus", failed.getString("sceneName"));
            assertEquals(1, failed.getInt("code"));
        }
        post(mPage, "{\"m\":\"showAd\",\"d\":{\"adType\":\"interstitial\",\"sceneName\":\"pause\"}}");
        // A show asked for by mPage also reaches mEcPage.
        assertEquals("interstitial", lastEvent(mEcPage).getString("adType"));

        // The object registered as "sdk" on mPage also implements the ad SDK's callbacks, so they
        // can be called on it directly.
        final BTJsBridge bridge = (BTJsBridge) shadowOf(mPage).getJavascriptInterface("sdk");
        final Scene scene = new Scene("bonus");
        // Each row pairs the event name a page must receive with the callback that sends it.
        // Rewarded video and interstitial share the names for availability, show, click and close.
        Object[][] callbacks = {
                {"ad.availabilityChanged", (Runnable) () -> bridge.onRewardedVideoAvailabilityChanged(true)},
                {"ad.availabilityChanged", (Runnable) () -> bridge.onInterstitialAdAvailabilityChanged(true)},
                {"ad.show", (Runnable) () -> bridge.onRewardedVideoAdShowed(scene)},
                {"ad.show", (Runnable) () -> bridge.onInterstitialAdShowed(scene)},
                {"ad.click", (Runnable) () -> bridge.onRewardedVideoAdClicked(scene)},
                {"ad.click", (Runnable) () -> bridge.onInterstitialAdClicked(scene)},
                {"ad.close", (Runnable) () -> bridge.onRewardedVideoAdClosed(scene)},
                {"ad.close", (Runnable) () -> bridge.onInterstitialAdClosed(scene)},
                {"ad.started", (Runnable) () -> bridge.onRewardedVideoAdStarted(scene)},
                {"ad.ended", (Runnable) () -> bridge.onRewardedVideoAdEnded(scene)},
                {"ad.rewarded", (Runnable) () -> bridge.onRewardedVideoAdRewarded(scene)},
        };
        for (Object[] callback : callbacks) {
            ((Runnable) callback[1]).run();
            assertEquals(callback[0], lastEvent(mPage).getString("event"));
        }
        // The Scene passed to the callbacks gives "bonus".
        assertEquals("bonus", lastEvent(mPage).getString("sceneName"));

        // A released page hears no more of the ad SDK.
        mPosition.destroy();
        post(mEcPage, "{\"m\":\"showAd\",\"d\":{\"adType\":\"interstitial\",\"sceneName\":\"after\"}}");
        // The end-card page still gets ad events after the position is destroyed.
        assertEquals("after", lastEvent(mEcPage).getString("sceneName"));
        // ad.rewarded is still the last event, from the last callback above, so nothing reached
        // mPage after destroy.
        assertEquals("ad.rewarded", lastEvent(mPage).getString("event"));
    }

    @Test
    public void messagesThatCannotBeServedChangeNothing() throws Exception {
        post(mPage, "{\"m\":\"jsLoaded\"}");
        // The recorded string is checked by identity at the end, so any new script run on the page
        // would fail the test.
        String last = shadowOf(mPage).getLastEvaluatedJavascript();
        // The cases: no d, an adType of banner, an unknown m, and text that is not JSON.
        post(mPage, "{\"m\":\"showAd\"}");
        post(mPage, "{\"m\":\"showAd\",\"d\":{\"adType\":\"banner\",\"sceneName\":\"top\"}}");
        post(mPage, "{\"m\":\"noSuchMethod\",\"d\":{}}");
        post(mPage, "not json");
        assertSame(last, shadowOf(mPage).getLastEvaluatedJavascript());

        // A bridge with no listener keeps a hideClose for later.
        BTJsBridge bridge = new BTJsBridge();
        // The page is a new web view that belongs to no shown position.
        bridge.injectJavaScriptAndPosition(1, 0, new BTWebView(mActivity));
        bridge.postMessage("{\"m\":\"hideClose\"}");
        assertTrue(bridge.isHideCloseCalled());
        bridge.release();
    }
}
