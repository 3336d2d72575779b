/*
 * Tests TalriNix.init against the local server from SdkTestBase. It covers a full success that
 * downloads position pages and unzips end cards, each error message init reports, and reuse of end
 * cards already stored on the device. Results come from init, which waits for the callback.
 * Traffic is read back from mRequests, and reports through report.
 */
package com.talrinix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.talrinix.sdk.core.AssetsManager;
import com.talrinix.sdk.core.PosManager;
import com.talrinix.sdk.web.EcWebView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class InitTest extends SdkTestBase {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void initDownloadsPositionsAndEndCardsAndReportsSuccess() throws Exception {
        // The language is sent in the body of the config request, as checked below.
        TalriNix.setAppLanguage("de");
        assertEquals("success", init("key-1"));

        // getFile returns the downloaded page content, the same bytes served at /pos1.html.
        assertEquals(PAGE_1, PosManager.getInstance().getPosition(1).getFile());
        assertEquals(PAGE_2, PosManager.getInstance().getPosition(2).getFile());
        // ec100.zip is unzipped under the app's files directory, in talrinix/100.
        File index = new File(mContext.getFilesDir(), "talrinix/100/index.html");
        assertTrue(index.exists());
        assertEquals("file://" + index.getAbsolutePath(),
                shadowOf(EcWebView.getInstance().getEcWeb(100)).getLastLoadedUrl());
        assertEquals("sdk", report("init_success").getString("tid"));
        // The first request doubles as the assertion message, so a failure shows what was sent.
        assertTrue(mRequests.get(0), mRequests.get(0).startsWith("POST /config?key=key-1 {\"lang\":\"de\""));

        // After a success, init answers at once without asking the server again.
        assertEquals("success", init("key-1"));
        // There is still just one config request, from the first init.
        assertEquals(1, mRequests.stream().filter(r -> r.startsWith("POST /config")).count());
    }

    @Test
    public void initErrorsReachOnError() throws Exception {
        // An empty key fails before any request is made.
        assertEquals("AppKey is empty", init(""));

        System.clearProperty("talrinix.server");
        assertEquals("Init Server Error", init("key-1"));
        // Nothing usually listens on port 1, so the connection fails the same way a missing server
        // address does.
        System.setProperty("talrinix.server", "http://127.0.0.1:1");
        assertEquals("Init Server Error", init("key-1"));
        // The address is restored so the remaining cases reach the server.
        System.setProperty("talrinix.server", mBase);

        // /config is answered with 500 even though its body is a valid config.
        mConfigStatus = 500;
        assertEquals("Init Server Error", init("key-1"));
        mConfigStatus = 200;
        serve("not a config");
        assertEquals("Init Server Error", init("key-1"));
        serve(config().put("pos", new JSONArray()));
        assertEquals("Position Config empty", init("key-1"));
        serve(config().put("ecs", new JSONArray()));
        assertEquals("Resource Config empty", init("key-1"));
        // No POST to /log has happened yet, so none of these failures sent a report.
        assertFalse(mRequests.stream().anyMatch(r -> r.startsWith("POST /log")));

        // The page of position 2 is missing: one try and one retry, then init fails and says so.
        serve(config());
        // With the file gone, the server answers 404 for it.
        mFiles.remove("/pos2.html");
        assertEquals("Resource download failed", init("key-1"));
        assertEquals("Resource download failed", report("init_failed").getJSONObject("data").getString("msg"));
        // retries in config() has one entry, so the page is fetched twice: the first try and one
        // retry.
        assertEquals(2, mRequests.stream().filter(r -> r.startsWith("GET /pos2.html")).count());

        // A retry answers once the config no longer lists the failing position.
        JSONObject config = config();
        // Index 1 of pos is position 2, the one whose page is missing.
        config.getJSONArray("pos").remove(1);
        serve(config);
        assertEquals("success", init("key-1"));
    }

    @Test
    public void storedEndCardsGoOutAndAreTakenFromDisk() throws Exception {
        assertEquals("success", init("key-1"));
        // This clears the init flags as an app restart would; downloaded files stay on disk.
        newAppStart();

        // The server leaves out the urls of the end card that the device already has.
        JSONObject config = config();
        // End card 100 now has no urls, so it can only come from the device.
        config.getJSONArray("ecs").getJSONObject(0).remove("urls");
        serve(config);
        assertEquals("success", init("key-1"));
        // reduce keeps the last config request, which is the one from the second init.
        String configRequest = mRequests.stream().filter(r -> r.startsWith("POST /config")).reduce((a, b) -> b).get();
        assertTrue(configRequest, configRequest.contains("\"ecs\":[{\"id\":100,\"ver\":3}]"));
        // Only the first init downloaded the zip.
        assertEquals(1, mRequests.stream().filter(r -> r.startsWith("GET /ec100.zip")).count());
        assertTrue(AssetsManager.getInstance().isEndCardReady(100));

        assertTrue(AssetsManager.getInstance().clearFiles(mContext));
        assertFalse(new File(mContext.getFilesDir(), "talrinix").exists());
    }
}
