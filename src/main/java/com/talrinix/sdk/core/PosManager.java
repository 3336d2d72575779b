package com.talrinix.sdk.core;

import android.app.Activity;
import android.text.TextUtils;

import com.talrinix.sdk.BTPosition;
import com.talrinix.sdk.utils.DeveloperLog;
import com.talrinix.sdk.utils.WorkExecutor;
import com.talrinix.sdk.utils.model.Pos;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Singleton. It tracks the outcome of one download batch and the live BTPosition objects that
 * receive lifecycle calls.
 */
public class PosManager {
    private AtomicInteger mSuccessCount;
    private AtomicInteger mFailedCount;

    private OnResDownload mListener;

    private static final class PosHolder {
        private static final PosManager INSTANCE = new PosManager();
    }

    private PosManager() {
        // mPositionMap is concurrent because add and remove can interleave with the lifecycle
        // iteration. mPosMap is written in download.
        mPositionMap = new ConcurrentHashMap<>();
        mPosMap = new HashMap<>();
    }

    public static PosManager getInstance() {
        return PosManager.PosHolder.INSTANCE;
    }

    private Map<Integer, BTPosition> mPositionMap;
    private Map<Integer, Pos> mPosMap;

    /**
     * An empty or null list reports failure (type 0) at once. Counters, the listener and the
     * stored positions are reset on each call: only the positions of this batch are kept.
     * Synchronized with checkShouldCallback, so no completion is counted against a batch that is
     * still being stored.
     */
    public synchronized void download(List<Pos> positions, List<Integer> retries, OnResDownload callback) {
        if (positions == null || positions.isEmpty()) {
            if (callback != null) {
                callback.onDownLoadResult(false, 0);
            }
            return;
        }
        mSuccessCount = new AtomicInteger(0);
        mFailedCount = new AtomicInteger(0);
        mListener = callback;
        mPosMap.clear();
        for (Pos position : positions) {
            // Keyed by id, so a later entry with the same id replaces the earlier one.
            mPosMap.put(position.getId(), position);
            // Each position downloads on its own worker task, so results can arrive in any order.
            WorkExecutor.execute(new PosResRunnable(position, retries, new PosResDownloadCallback()));
        }
    }

    public Pos getPosition(int pid) {
        return mPosMap.get(pid);
    }

    /**
     * Displayable only if the position file content was downloaded and its end card (ecid) is
     * ready.
     */
    public boolean canDisplay(Pos pos) {
        if (pos == null) {
            return false;
        }
        if (TextUtils.isEmpty(pos.getFile())) {
            DeveloperLog.LogD("Position canDisplay false : Position url = null");
            return false;
        }
        return AssetsManager.getInstance().isEndCardReady(pos.getEcid());
    }

    /**
     * Static class that reaches the singleton through getInstance(). Each completion updates the
     * counters and then rechecks.
     */
    private static class PosResDownloadCallback implements PosResRunnable.OnPosDownloadResult {
        @Override
        public void onDownloadResult(boolean isSuccess) {
            if (isSuccess) {
                getInstance().mSuccessCount.incrementAndGet();
            } else {
                getInstance().mFailedCount.incrementAndGet();
            }
            getInstance().checkShouldCallback();
        }
    }

    public void onResume(Activity activity) {
        for (Map.Entry<Integer, BTPosition> entry : mPositionMap.entrySet()) {
            BTPosition position = entry.getValue();
            if (position == null) {
                continue;
            }
            position.onResume(activity);
        }
    }

    public void onPause(Activity activity) {
        for (Map.Entry<Integer, BTPosition> entry : mPositionMap.entrySet()) {
            BTPosition position = entry.getValue();
            if (position == null) {
                continue;
            }
            position.onPause(activity);
        }
    }

    /**
     * Null positions are ignored, so the lifecycle loops only see registered objects.
     */
    public void add(int key, BTPosition position) {
        if (position != null) {
            mPositionMap.put(key, position);
        }
    }

    public void remove(int key) {
        mPositionMap.remove(key);
    }

    /**
     * Synchronized so concurrent completions compare the counters one at a time. The listener
     * fires when successes plus failures equal the number of stored positions, and is then
     * cleared, so a batch reports once. For example, with 3 positions, 2 ok and 1 failed, the
     * third completion reports false.
     */
    private synchronized void checkShouldCallback() {
        if ((mSuccessCount.get()+ mFailedCount.get()) == mPosMap.size()) {
            if (mListener != null) {
                mListener.onDownLoadResult(mSuccessCount.get() == mPosMap.size(), 0);
                mListener = null;
            }
        }
    }


}
