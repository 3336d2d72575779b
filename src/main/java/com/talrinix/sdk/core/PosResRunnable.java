/*
 * Downloads the file of one position, stores its UTF-8 contents in that Pos, and retries failed
 * attempts after the delays in seconds given by the retries list. The listener is called once per
 * runnable, with true after the first successful attempt or false once the retries are used up.
 * Each retry reschedules this same instance, so the retry count carries over between attempts.
 */
package com.talrinix.sdk.core;

import com.talrinix.sdk.utils.DeveloperLog;
import com.talrinix.sdk.utils.IOUtil;
import com.talrinix.sdk.utils.ResDownloader;
import com.talrinix.sdk.utils.WorkExecutor;
import com.talrinix.sdk.utils.model.Pos;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

class PosResRunnable implements Runnable {
    private AtomicBoolean isNeedRetry;
    private Pos mPos;
    private List<Integer> mRetries;
    private AtomicInteger mRetryCount;
    private OnPosDownloadResult mListener;

    PosResRunnable(Pos pos, List<Integer> retries, OnPosDownloadResult listener) {
        this.mPos = pos;
        this.mRetries = retries;
        this.mListener = listener;
        // A null or empty retries list means a single attempt with no retry.
        if (mRetries == null || mRetries.isEmpty()) {
            isNeedRetry = new AtomicBoolean(false);
        } else {
            isNeedRetry = new AtomicBoolean(true);
        }
        mRetryCount = new AtomicInteger(0);
    }

    @Override
    public void run() {
        if (downloadFile(mPos)) {
            mListener.onDownloadResult(true);
            return;
        }
        // With retries [2, 5], the first failure reschedules after 2 s (count 1), the second after
        // 5 s (count 2), and the third failure reports false: three attempts in all.
        if (!isNeedRetry.get() || mRetryCount.get() == mRetries.size()) {
            mListener.onDownloadResult(false);
            return;
        }
        WorkExecutor.execute(this, mRetries.get(mRetryCount.getAndIncrement()), TimeUnit.SECONDS);
    }

    private boolean downloadFile(final Pos config) {
        try {
            long start = System.currentTimeMillis();
            DeveloperLog.LogD("bt.time", "start download pos  : " + config.getId());
            File file = ResDownloader.downloadFile(config.getUrl());
            if (file == null) {
                DeveloperLog.LogD("bt.time", "download pos  : " + config.getId() + " failed, cost : " + (System.currentTimeMillis() - start));
                return false;
            }
            DeveloperLog.LogD("bt.time", "download pos  : " + config.getId() + " success, cost : " + (System.currentTimeMillis() - start));
            // The file's text becomes the position's content, which PosManager.canDisplay later
            // requires to be non-empty.
            config.setFile(IOUtil.toString(IOUtil.getFileInputStream(file), Charset.forName("UTF-8")));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    interface OnPosDownloadResult {
        void onDownloadResult(boolean status);
    }
}
