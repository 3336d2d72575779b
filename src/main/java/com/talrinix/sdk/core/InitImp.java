/*
 * Runs the SDK's one-time start-up, reporting the outcome once to the caller's callback on the UI
 * thread. init stores the callback, checks the WebView on the main thread, then moves to a worker
 * thread. There it checks banRun, reads the advertising id and requests the remote configuration.
 * A valid Config starts the position and end-card downloads, and ResDownloadResult waits for both
 * before posting success or failure. The static flags and the single callback slot are shared by
 * every call, and they change only inside the posted success and failure runnables.
 */
package com.talrinix.sdk.core;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.talrinix.sdk.BTInitCallback;
import com.talrinix.sdk.utils.BTHandler;
import com.talrinix.sdk.utils.BTUtil;
import com.talrinix.sdk.utils.DeveloperLog;
import com.talrinix.sdk.utils.IOUtil;
import com.talrinix.sdk.utils.OaidHelper;
import com.talrinix.sdk.utils.ReferrerUtil;
import com.talrinix.sdk.utils.WebViewUtils;
import com.talrinix.sdk.utils.WorkExecutor;
import com.talrinix.sdk.utils.cache.DataCache;
import com.talrinix.sdk.utils.device.AdvertisingIdClient;
import com.talrinix.sdk.utils.helper.ConfigurationHelper;
import com.talrinix.sdk.utils.helper.LrHelper;
import com.talrinix.sdk.utils.model.Config;
import com.talrinix.sdk.utils.request.network.Request;
import com.talrinix.sdk.utils.request.network.Response;
import com.talrinix.sdk.web.EcWebView;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class InitImp {

    private static final String EVENT_INIT_FAILED = "init_failed";
    private static final String EVENT_INIT_SUCCESS = "init_success";

    /**
     * Set only by the posted success or failure runnables, so a call made before one of them has
     * run still sees the old values.
     */
    private static AtomicBoolean hasInit = new AtomicBoolean(false);
    private static AtomicBoolean isInitRunning = new AtomicBoolean(false);
    private static String sLang = "en";
    /**
     * A single slot: each init call overwrites it, and it is cleared after one result is
     * delivered.
     */
    private static BTInitCallback mCallback;
    /**
     * Reset on every init call, so the logged cost and the event's dur are measured from the
     * latest call.
     */
    private static long sInitStart = 0;
    private static long sGetDidStart = 0;
    /**
     * Null means this download type has not reported yet for the current batch.
     */
    private static AtomicBoolean isPosResReady;
    private static AtomicBoolean isEcResReady;

    public static void init(final Context context, final String appKey, final BTInitCallback cb) {
        // Recorded before the early returns, so an already-initialized call also restarts the
        // timer.
        sInitStart = System.currentTimeMillis();
        Log.d("bt.time", "start init TalriNix sdk");
        mCallback = cb;
        if (hasInit.get()) {
            callbackInitSuccessOnUIThread();
            return;
        }
        // Returns without a result of its own, but because the callback was replaced above, this
        // latest caller receives the running init's outcome.
        if (isInitRunning.get()) {
            return;
        }
        if (context == null) {
            callbackInitErrorOnUIThread("Context error");
            return;
        }
        isInitRunning.set(true);
        // BTUtil.init runs first because the later steps read the application through
        // BTUtil.getApplication().
        InitImp.initUtil(context);
        checkWebView(context, appKey);
        return;
    }

    public static void setAppLanguage(String appLanguage) {
        sLang = appLanguage;
    }

    public static String getAppLanguage() {
        return sLang;
    }

    public static boolean isInit() {
        return hasInit.get();
    }


    private static void checkWebView(final Context context, final String appkey) {
        // Whichever thread calls init, initOnUIThread always runs on the main looper.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            initOnUIThread(context, appkey);
        } else {
            BTHandler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initOnUIThread(context, appkey);
                }
            });
        }
    }

    private static void initOnUIThread(final Context context, final String appkey) {
        if (!WebViewUtils.isSupport(context)) {
            callbackInitErrorOnUIThread("WebView is not supported");
            return;
        }
        // The support check runs on the main thread; the configuration work is handed to a worker.
        WorkExecutor.execute(new RequestConfigRunnable(appkey));

    }

    private static class RequestConfigRunnable implements Runnable {
        private String appKey;

        private RequestConfigRunnable(String appKey) {
            this.appKey = appKey;
        }

        @Override
        public void run() {
            try {
                try {
                    File file = new File(BTUtil.getApplication().getFilesDir(), "log.txt");
                    // A failure to create the file is only printed, and init continues.
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A non-empty string from banRun aborts init and becomes the error message.
                String error = BTUtil.banRun(BTUtil.getApplication(), appKey);
                if (!TextUtils.isEmpty(error)) {
                    callbackInitErrorOnUIThread(error);
                    return;
                }
                ReferrerUtil.getReferrer(BTUtil.getApplication());
                DataCache.getInstance().setMEM("AppKey", appKey);
                sGetDidStart = System.currentTimeMillis();
                // A non-empty GAID is cached under "AdvertisingId" before the request. Otherwise
                // the OAID lookup only delays the request, because its result is not used here,
                // and the configuration is requested either way.
                AdvertisingIdClient.getGaid(BTUtil.getApplication(), new AdvertisingIdClient.OnGetGaidListener() {
                    @Override
                    public void onGetGaid(String gaid) {
                        if (!TextUtils.isEmpty(gaid)) {
                            DataCache.getInstance().set("AdvertisingId", gaid);
                            requestConfig(appKey);
                        } else {
                            OaidHelper.getOaid(BTUtil.getApplication(), new OaidHelper.oaidListener() {
                                @Override
                                public void onGetOaid(String oaid) {
                                    requestConfig(appKey);
                                }
                            });
                        }
                    }
                });

            } catch (Exception e) {
                DeveloperLog.LogD("initOnAsyncThread  exception : ", e);
                callbackInitErrorOnUIThread("Init Unknown Internal Error");
            }

        }
    }

    private static void requestConfig(String appKey) {
        try {
            // Logs how long the advertising-id lookup took.
            DeveloperLog.LogD("bt.time", "get cost cast : " + (System.currentTimeMillis() - sGetDidStart));
            DeveloperLog.LogD("init request config");
            ConfigurationHelper.getConfiguration(appKey, new InitImp.InitRequestCallback());
        } catch (Exception e) {
            callbackInitErrorOnUIThread("Init Unknown Internal Error");
        }
    }


    private static void initUtil(Context context) {
        BTUtil.init(context);
        DataCache.getInstance().init(context);
        AssetsManager.getInstance().init();
    }

    /**
     * Both downloads start together and report to one ResDownloadResult. Debug logging is on only
     * when d is 1.
     */
    private static void doAfterGetConfig(Config config) {
        DeveloperLog.enableDebug(BTUtil.getApplication(), config.getD() == 1);
        // Cleared so that an init after a failed download waits for both results again.
        isPosResReady = null;
        isEcResReady = null;

        // A fresh result object per batch, so both managers report into the same instance, and
        // both use the same retry delays.
        ResDownloadResult result = new ResDownloadResult();
        PosManager.getInstance().download(config.getPos(), config.getRetries(), result);
        AssetsManager.getInstance().download(config.getEcs(), config.getRetries(), result);
    }

    /**
     * type 0 is the position result and any other type is the end-card result. Init completes only
     * after both have reported, and succeeds only if both succeeded. Synchronized, so when both
     * report at once only the second decides.
     */
    private static class ResDownloadResult implements OnResDownload {
        @Override
        public synchronized void onDownLoadResult(boolean isSuccess, int type) {
            if (type == 0) {
                isPosResReady = new AtomicBoolean(isSuccess);
            } else {
                isEcResReady = new AtomicBoolean(isSuccess);
            }
            if (isPosResReady == null || isEcResReady == null) {
                return;
            }
            if (isPosResReady.get() && isEcResReady.get()) {
                // Runs on the thread that delivered the second result, before success is posted to
                // the UI thread.
                EcWebView.getInstance().init(BTUtil.getApplication());
                callbackInitSuccessOnUIThread();
            } else {
                callbackInitErrorOnUIThread("Resource download failed");
            }
        }
    }

    private static void callbackInitErrorOnUIThread(String error) {
        DeveloperLog.LogE("Init Failed: " + error);
        // The error path only logs and posts; isInitRunning stays true until the runnable has run
        // on the UI thread.
        BTHandler.runOnUiThread(new InitFailRunnable(error));
    }

    private static void callbackInitSuccessOnUIThread() {
        DeveloperLog.LogD("Init Success");
        BTHandler.runOnUiThread(new InitSuccessRunnable());
    }

    private static class InitSuccessRunnable implements Runnable {

        @Override
        public void run() {
            DeveloperLog.LogD("bt.time",  "sdk init success, cost : " + (System.currentTimeMillis() - sInitStart));
            // hasInit is set before the callback, so isInit is already true inside onSuccess, and
            // a later init reports success at once.
            hasInit.set(true);
            isInitRunning.set(false);
            if (mCallback != null) {
                mCallback.onSuccess();
            }
            // Cleared so a later result cannot reach this caller a second time.
            mCallback = null;
            // An empty error string leaves msg out of the event.
            LrHelper.report(null, buildInitEvent(EVENT_INIT_SUCCESS, ""));
        }
    }

    private static class InitFailRunnable implements Runnable {

        private String mError;

        InitFailRunnable(String error) {
            mError = error;
        }

        @Override
        public void run() {
            DeveloperLog.LogD("bt.time",  "sdk init failed, cause : " + mError + " cost : " + (System.currentTimeMillis() - sInitStart));
            // Leaving hasInit false and clearing isInitRunning lets the caller try init again.
            hasInit.set(false);
            isInitRunning.set(false);
            if (mCallback != null) {
                mCallback.onError(mError);
            }
            mCallback = null;
            LrHelper.report(null, buildInitEvent(EVENT_INIT_FAILED, mError));
        }
    }

    /**
     * Builds a nested event object: event and tid at the top, and dur plus an optional msg inside
     * data. On any exception the method returns null.
     */
    private static JSONObject buildInitEvent(String initEventType, String error) {
        try {
            JSONObject result = new JSONObject();
            WebViewUtils.appendEventData(result, "event", initEventType);
            WebViewUtils.appendEventData(result, "tid", "sdk");
            JSONObject data = new JSONObject();
            // Whole seconds, because the long division truncates before Math.round. For example,
            // 2900 ms gives 2900 / 1000 = 2.
            WebViewUtils.appendEventData(data, "dur", Math.round((System.currentTimeMillis() - sInitStart) / 1000L));
            if (!TextUtils.isEmpty(error)) {
                WebViewUtils.appendEventData(data, "msg", error);
            }
            WebViewUtils.appendEventData(result, "data", data);
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    private static class InitRequestCallback implements Request.OnRequestCallback {
        InitRequestCallback() {
        }

        @Override
        public void onRequestSuccess(final Response response) {
            try {
                DeveloperLog.LogD("bt.time", "get init response");
                // Checks run in order: HTTP 200, a non-empty decoded body, a parsed Config,
                // non-empty positions, then non-empty end cards. The first one that fails ends
                // init with its message.
                if (response.code() != HttpURLConnection.HTTP_OK) {
                    DeveloperLog.LogE("bt init request config response code not 200 : " + response.code());
                    callbackInitErrorOnUIThread("Init Server Error");
                    return;
                }
                String responseString = new String(ConfigurationHelper.checkResponse(response), Charset.forName("UTF-8"));
                if (TextUtils.isEmpty(responseString)) {
                    DeveloperLog.LogE("bt init response data is null: " + responseString);
                    callbackInitErrorOnUIThread("Init Server Error");
                    return;
                }
                Config config = ConfigurationHelper.formatConfig(responseString);
                if (config == null) {
                    DeveloperLog.LogE("bt init format config is null");
                    callbackInitErrorOnUIThread("Init Server Error");
                    return;
                }
                if (config.getPos() == null || config.getPos().isEmpty()) {
                    callbackInitErrorOnUIThread("Position Config empty");
                    return;
                }
                if (config.getEcs() == null || config.getEcs().isEmpty()) {
                    callbackInitErrorOnUIThread("Resource Config empty");
                    return;
                }
                DeveloperLog.LogD("bt init request config success");
                // Cached before the downloads start, so the config can be read while the resources
                // are still downloading.
                DataCache.getInstance().setMEM("Config", config);

                doAfterGetConfig(config);
            } catch (Exception e) {
                DeveloperLog.LogE("request config exception:" + e);
                callbackInitErrorOnUIThread("Init Server Error");
            } finally {
                // Runs on every path, including the early returns and the exception branch.
                IOUtil.closeQuietly(response);
            }
        }

        @Override
        public void onRequestFailed(final String error) {
            DeveloperLog.LogD("request config error:" + error);
            // The detailed error is only logged; the caller gets the generic message.
            callbackInitErrorOnUIThread("Init Server Error");
        }
    }
}
