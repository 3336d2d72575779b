/*
 * Base class for all SDK tests. Before each test it starts a local HTTP server and points the
 * talrinix.server property at it. It serves both pages, a zipped end card and config(), and clears
 * InitImp's flags. The helpers run init and wait for its callback, run the main looper until a
 * condition holds, read reports sent to /log, post page messages to the bridge, and parse the last
 * event a page got. The server handler runs on its own thread, so the shared fields use concurrent
 * types.
 */
package com.talrinix.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.talrinix.sdk.core.InitImp;
import com.talrinix.sdk.web.BTJsBridge;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts an HTTP server on 127.0.0.1 in place of the SDK's server: it answers each path from
 * mFiles (404 when absent, mConfigStatus for /config), every other POST with 200, and records
 * every request as "METHOD path?query body".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    /**
     * The bodies served at /pos1.html and /pos2.html; tests compare loaded page data against them.
     */
    static final String PAGE_1 = "<html><body>position 1</body></html>";
    static final String PAGE_2 = "<html><body>position 2</body></html>";

    /**
     * Path to body. Tests change this while the server thread reads it, so it is a
     * ConcurrentHashMap.
     */
    final Map<String, byte[]> mFiles = new ConcurrentHashMap<>();
    /**
     * Requests are kept in arrival order, and the list only grows during a test.
     */
    final List<String> mRequests = new CopyOnWriteArrayList<>();
    /**
     * Read on the server thread, so it is volatile; it is the status for /config whatever the
     * body.
     */
    volatile int mConfigStatus = 200;
    HttpServer mServer;
    String mBase;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and mBase is built from the real one.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The URI includes the query, so a report is recorded as, for example, "POST
            // /log?key=key-1&event=ec_open {...}".
            mRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = mFiles.get(path);
            // Status rule: /config gets mConfigStatus. Other paths get 200 when a body exists or
            // the method is POST, and 404 otherwise. For example, GET /pos2.html after removal
            // gets 404, and POST /log gets 200.
            int code = path.equals("/config") ? mConfigStatus
                    : body != null || exchange.getRequestMethod().equals("POST") ? 200 : 404;
            // A length of -1 tells HttpServer that there is no response body.
            exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
        // The SDK takes its server address from this property; clearing it makes init fail.
        System.setProperty("talrinix.server", mBase);
        mFiles.put("/pos1.html", PAGE_1.getBytes(StandardCharsets.UTF_8));
        mFiles.put("/pos2.html", PAGE_2.getBytes(StandardCharsets.UTF_8));
        mFiles.put("/ec100.zip", zip("index.html", "<html><body>end card</body></html>"));
        serve(config());
    }

    @After
    public void stopServer() {
        mServer.stop(0);
    }

    /**
     * Position 1 in a container and position 2 full screen, both with end card 100, and one
     * retry after 0 s.
     */
    JSONObject config() throws Exception {
        // Type 0 is shown in a container and type 1 full screen. ecps is added as a query to the
        // end-card URL. Reports go to logUrl. The single entry in retries gives one retry.
        return new JSONObject()
                .put("app", new JSONObject().put("id", 7).put("appId", "app7"))
                .put("user", new JSONObject().put("uuid", "user-1").put("country", "DE"))
                .put("pos", new JSONArray()
                        .put(new JSONObject().put("id", 1).put("type", 0).put("crid", 11).put("ecid", 100)
                                .put("url", mBase + "/pos1.html").put("ecps", "from=banner"))
                        .put(new JSONObject().put("id", 2).put("type", 1).put("crid", 12).put("ecid", 100)
                                .put("url", mBase + "/pos2.html")))
                .put("ecs", new JSONArray().put(new JSONObject().put("id", 100).put("ver", 3)
                        .put("urls", new JSONArray().put(mBase + "/ec100.zip"))))
                .put("ecData", new JSONObject().put("title", "Play now"))
                .put("logUrl", mBase + "/log")
                .put("retries", new JSONArray().put(0));
    }

    /**
     * It takes Object so a test can serve text that is not JSON, such as "not a config".
     */
    void serve(Object config) {
        mFiles.put("/config", config.toString().getBytes(StandardCharsets.UTF_8));
    }

    static byte[] zip(String name, String content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The try block closes the zip stream, which writes the archive's end records; the bytes
        // are complete only after it.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /**
     * Clears InitImp's flags, as a new start of the app would.
     */
    @Before
    public void newAppStart() throws Exception {
        // The flags are static AtomicBooleans, read with field.get(null). Without this, one test's
        // successful init would make the next test's init answer at once without asking the
        // server.
        for (String flag : new String[]{"hasInit", "isInitRunning"}) {
            Field field = InitImp.class.getDeclaredField(flag);
            field.setAccessible(true);
            ((AtomicBoolean) field.get(null)).set(false);
        }
    }

    /**
     * Calls TalriNix.init and returns "success" or the error.
     */
    String init(String appKey) throws Exception {
        // The callback may run on another thread, and the result stays null until either method is
        // called.
        final AtomicReference<String> result = new AtomicReference<>();
        TalriNix.init(org.robolectric.RuntimeEnvironment.getApplication(), appKey, new BTInitCallback() {
            @Override
            public void onSuccess() {
                result.set("success");
            }

            @Override
            public void onError(String error) {
                result.set(error);
            }
        });
        // waitFor runs the main looper, so a callback posted there gets a chance to run.
        waitFor(() -> result.get() != null);
        return result.get();
    }

    /**
     * Runs the main looper until the condition holds, for at most 10 s.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // 10_000_000_000 ns is 10 s.
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (true) {
            // Each round first runs the work queued on the main looper, then checks the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The condition is checked before the deadline, so one that becomes true in the last
            // round still passes.
            assertTrue("timed out", System.nanoTime() < deadline);
            Thread.sleep(20);
        }
    }

    /**
     * The body of the report of event that reached logUrl.
     */
    JSONObject report(String event) throws Exception {
        // The prefix ends at the space before the body, so the rest of the request is the report's
        // JSON.
        String prefix = "POST /log?key=key-1&event=" + event + " ";
        waitFor(() -> mRequests.stream().anyMatch(r -> r.startsWith(prefix)));
        // Returns the first matching request. The list only grows, so this finds the match waitFor
        // saw.
        for (String request : mRequests) {
            if (request.startsWith(prefix)) {
                return new JSONObject(request.substring(prefix.length()));
            }
        }
        return null;
    }

    /**
     * Posts a page message through the page's "sdk" interface, as the WebView would.
     */
    static void post(WebView page, String message) {
        ((BTJsBridge) shadowOf(page).getJavascriptInterface("sdk")).postMessage(message);
    }

    /**
     * The event of the last script run in the page.
     */
    static JSONObject lastEvent(WebView page) throws Exception {
        // Takes the text after "onSdkEvent(" (11 characters) and drops the script's last two
        // characters, leaving the event's JSON.
        String script = shadowOf(page).getLastEvaluatedJavascript();
        return new JSONObject(script.substring(script.indexOf("onSdkEvent(") + 11, script.length() - 2));
    }
}
