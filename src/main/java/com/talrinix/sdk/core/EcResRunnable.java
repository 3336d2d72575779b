/*
 * Downloads one end card's zip files, unpacks them into the card's directory and, on success,
 * saves the card through AssetsManager before telling the listener. On failure, the same instance
 * reschedules itself on WorkExecutor after the next delay from the retries list, so mRetryCount
 * carries over between attempts. The listener gets false only once retries are off or used up. A
 * card with no URLs counts as already on disk.
 */
package com.talrinix.sdk.core;

import com.talrinix.sdk.utils.DeveloperLog;
import com.talrinix.sdk.utils.Gzip;
import com.talrinix.sdk.utils.ResDownloader;
import com.talrinix.sdk.utils.WorkExecutor;
import com.talrinix.sdk.utils.model.EndCard;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

class EcResRunnable implements Runnable {

    private AtomicBoolean               isNeedRetry;
    private EndCard                     mEndCard;
    /**
     * Delays in seconds, one per retry, used in order.
     */
    private List<Integer>               mRetries;
    private AtomicInteger               mRetryCount;
    private OnEcDownloadResult          mListener;

    interface OnEcDownloadResult {
        void onDownloadResult(boolean success);
    }
    
    EcResRunnable(EndCard ec, List<Integer> retries, OnEcDownloadResult listener) {
        mEndCard = ec;
        mRetries = retries;
        mListener = listener;
        // Retries are on only when a non-empty list was given.
        isNeedRetry = new AtomicBoolean(mRetries != null && !mRetries.isEmpty());
        mRetryCount = new AtomicInteger(0);
    }

    @Override
    public void run() {
        if (downloadEc(mEndCard)) {
            mListener.onDownloadResult(true);
        } else {
            // With retries [2, 5], the first failure waits 2 s and the second waits 5 s; the third
            // finds the count equal to the size 2 and reports false.
            if (!isNeedRetry.get() || mRetryCount.get() == mRetries.size()) {
                mListener.onDownloadResult(false);
            } else {
                // getAndIncrement uses the current count as the index and moves on to the next
                // delay, so the log then shows the 1-based retry number.
                int retryTime = mRetries.get(mRetryCount.getAndIncrement());
                DeveloperLog.LogD("retry download ec at " + mRetryCount.get() + " delay : " + retryTime);
                WorkExecutor.execute(this, retryTime, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * 下载ec资源
     *
     * @param ec
     */
    private boolean downloadEc(EndCard ec) {
        boolean success = download(ec);
        if (success) {
            // The card is saved before the listener is told, so the batch result arrives only
            // after the card is in AssetsManager.
            AssetsManager.getInstance().save(ec);
        }
        return success;
    }

    /**
     * 下载并解压ec资源
     *
     * @param endCard
     */
    private boolean download(EndCard endCard) {
        boolean success = true;
        List<String> urls;
        if (null == endCard) {
            return false;
        }
        // No URLs means nothing to fetch; the card is taken as local, and its path is set without
        // checking that the file exists.
        if (null == (urls = endCard.getUrls()) || urls.isEmpty()) {
            DeveloperLog.LogD("bt.time", "get ec from local  : " + endCard.getId());
            endCard.setFilePath(AssetsManager.getInstance().getFilePath(endCard.getId()));
            return true;
        }
        try {
            String dir = AssetsManager.getInstance().getEcDir(endCard.getId());
            // All URLs unpack into the same directory, and the first failed download or unzip
            // returns false for this attempt.
            for (String url : urls) {
                long start = System.currentTimeMillis();
                DeveloperLog.LogD("bt.time", "start download ec  : " + endCard.getId());
                File file = ResDownloader.downloadFile(url);
                if (null != file && file.exists()) {
                    DeveloperLog.LogD("bt.time", "download ec  : " + endCard.getId() + " success, cost : "
                            + (System.currentTimeMillis() - start));
                    start = System.currentTimeMillis();
                    if (Gzip.upZipFile(file, dir)) {
                        DeveloperLog.LogD("bt.time", "unZip ec  : " + endCard.getId() + " success, cost : "
                                + (System.currentTimeMillis() - start));
                    } else {
                        DeveloperLog.LogD("bt.time", "unZip ec  : " + endCard.getId() + " failed, cost : "
                                + (System.currentTimeMillis() - start));
                        return false;
                    }
                } else {
                    DeveloperLog.LogD("bt.time", "download ec  : " + endCard.getId() + " failed, cost : "
                            + (System.currentTimeMillis() - start));
                    return false;
                }
            }
            // The path is set only after every URL has succeeded.
            endCard.setFilePath(AssetsManager.getInstance().getFilePath(endCard.getId()));
        } catch (Throwable e) {
            success = false;
            DeveloperLog.LogE("Download EndCard Error : " + e.getLocalizedMessage());
        }
        return success;
    }
}
