package com.talrinix.sdk.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.talrinix.sdk.utils.BTUtil;
import com.talrinix.sdk.utils.DeveloperLog;
import com.talrinix.sdk.utils.IOUtil;
import com.talrinix.sdk.utils.WorkExecutor;
import com.talrinix.sdk.utils.cache.Cache;
import com.talrinix.sdk.utils.cache.DataCache;
import com.talrinix.sdk.utils.model.EndCard;
import com.talrinix.sdk.utils.model.Pos;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetsManager implements Observer {

    private static final String             FILE_INDEX            = "index.html";
    private static final String             FILE_PREFIX           = "file://";
    /**
     * Cards saved in this process by downloads, keyed by id; isEndCardReady, getById and
     * getDisplayUrl read only this map.
     */
    private Map<Integer, EndCard> mEndCardMap = new ConcurrentHashMap<>();

    private OnResDownload                   mListener;
    /**
     * Batch size and completion counters; each download call resets them, and checkShouldCallback
     * compares them.
     */
    private int                             mTotal;
    private AtomicInteger                   mSuccessCount;
    private AtomicInteger                   mFailedCount;

    private AssetsManager() { }

    /**
     * The holder class makes the single instance get created lazily on the first getInstance call,
     * with thread safety coming from class initialization.
     */
    private static final class AssetsHolder {
        private static final AssetsManager INSTANCE = new AssetsManager();
    }

    public static AssetsManager getInstance() {
        return AssetsHolder.INSTANCE;
    }

    public void init() {
        DataCache.getInstance().addObserver(this);
    }

    @Override
    public void update(Observable o, Object arg) {
        // The notification argument is ignored; the data is read back from DataCache by key.
        syncData();
        //只需要同步一次
        DataCache.getInstance().deleteObserver(this);
    }

    /**
     * Cards restored from storage by syncData, each with id, version and a rebuilt file path; null
     * until a non-empty record has been synced.
     */
    private Map<Integer, EndCard> mLocalEc;

    public Map<Integer, EndCard> getLocalEc() {
        return mLocalEc;
    }

    /**
     * 判断本地缓存的EndCard是否可用
     */
    public boolean isEndCardReady(int ecId) {
        EndCard ec = getById(ecId);
        if (null == ec) {
            return false;
        }
        String path = ec.getFilePath();
        return !TextUtils.isEmpty(path) && Cache.existFile(path.substring(FILE_PREFIX.length()));
    }

    public Map<Integer, EndCard> getEc() {
        return mEndCardMap;
    }

    public EndCard getById(int id) {
        return mEndCardMap.get(id);
    }

    public String getDisplayUrl(Pos pos) {
        // Expects the card to be in mEndCardMap. With ecps a=1 the result is
        // .../talrinix/7/index.html?a=1, and without ecps it is the bare file path.
        String endCardUrl = getById(pos.getEcid()).getFilePath();
        if (!TextUtils.isEmpty(pos.getEcps())) {
            endCardUrl = endCardUrl + "?" + pos.getEcps();
        }
        return endCardUrl;
    }

    void download(List<EndCard> endCardList, List<Integer> retryTime, OnResDownload listener) {
        // A null or empty list reports failure at once, so the listener is not left waiting.
        if (null == endCardList || 0 == endCardList.size()) {
            if (listener != null) {
                listener.onDownLoadResult(false, 1);
            }
            return;
        }
        mSuccessCount = new AtomicInteger(0);
        mFailedCount = new AtomicInteger(0);
        mListener = listener;
        mTotal = endCardList.size();

        // Each card gets its own task; tasks may finish in any order, and only the counters decide
        // when the batch is done.
        for (EndCard ec : endCardList) {
            WorkExecutor.execute(new EcResRunnable(ec, retryTime, new EcResDownloadCallback()));
        }
    }

    /**
     * 从存储文件中同步信息
     */
    private void syncData() {
        // Reads the Base64 JSON record that save writes under the same key.
        String infoData = DataCache.getInstance().get("EndCard", String.class);
        DeveloperLog.LogD("endCard syncData original Data: " + infoData);
        if (TextUtils.isEmpty(infoData)) {
            return;
        }
        // A fresh map replaces any earlier one; if parsing fails, it keeps the cards decoded
        // before the error.
        mLocalEc = new ConcurrentHashMap<>();
        try {
            infoData = new String(Base64.decode(infoData, Base64.DEFAULT));
            DeveloperLog.LogD("endCard syncData : " + infoData);
            JSONArray jsonArray = new JSONArray(infoData);
            EndCard endCard;
            for (int i = 0; i < jsonArray.length(); i++) {
                endCard = decodeEndCard(jsonArray, i);
                if (null != endCard) {
                    // Only id and ver are stored, so the file path is rebuilt from the id.
                    endCard.setFilePath(getFilePath(endCard.getId()));
                    mLocalEc.put(endCard.getId(), endCard);
                }
            }
        } catch (Throwable e) {
            DeveloperLog.LogE("EndCard SyncData Error : " + e.getLocalizedMessage());
        }
    }

    /**
     * Synchronized so that download tasks finishing together cannot interleave the map update and
     * the record write; an error is logged, and the card may then be in the map but not stored.
     */
    synchronized void save(EndCard ec) {
        try {
            mEndCardMap.put(ec.getId(), ec);
            DataCache.getInstance().set("EndCard", encode());
        } catch (Throwable e) {
            DeveloperLog.LogE("Save EndCard Error : " + e.getLocalizedMessage());
        }
    }

    /**
     * 获取ec的文件路径
     */
    String getFilePath(int id) {
        return FILE_PREFIX + getEcDir(id) + File.separator + FILE_INDEX;
    }

    /**
     * 获取ec文件保存路径
     */
    String getEcDir(int id) {
        Context context = BTUtil.getApplication();
        // Without an application context, the path falls back to "/talrinix/<id>".
        String path = (context != null ? context.getFilesDir().getAbsolutePath() : "") + File.separator
                + "talrinix" + File.separator + String.valueOf(id);
        DeveloperLog.LogD("EndCard file dir : " + path);
        return path;
    }

    /**
     * ec信息编码为json字符串
     */
    private String encode() throws Exception {
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject;
        // Writes every card in mEndCardMap, not the restored mLocalEc, so the record holds only
        // cards saved in this process.
        for (Map.Entry<Integer, EndCard> integerEndCardEntry : mEndCardMap.entrySet()) {
            EndCard ec = integerEndCardEntry.getValue();
            if (null == ec) {
                continue;
            }
            jsonObject = new JSONObject();
            jsonObject.put("id", ec.getId());
            jsonObject.put("ver", ec.getVer());
            jsonArray.put(jsonObject);
        }
        String value = jsonArray.toString();
        DeveloperLog.LogD("Save EndCards : " + value);
        return new String(Base64.encode(value.getBytes(), Base64.DEFAULT));
    }

    /**
     * 解析ec数据
     */
    private EndCard decodeEndCard(JSONArray jsonArray, int index) {
        JSONObject ecObject = jsonArray.optJSONObject(index);
        if (null == ecObject) {
            return null;
        }
        EndCard ec = new EndCard();
        // optInt makes a missing field default to 0.
        ec.setId(ecObject.optInt("id"));
        ec.setVer(ecObject.optInt("ver"));
        return ec;
    }

    private synchronized void checkShouldCallback() {
        int count = mSuccessCount.get() + mFailedCount.get();
        if (count == mTotal && null != mListener) {
            // Success only if every end card in the batch downloaded. The listener is then
            // cleared, so a batch reports once even when two completions both reach the total.
            mListener.onDownLoadResult(mSuccessCount.get() == mTotal, 1);
            mListener = null;
        }
    }

    /**
     * Static class that reaches the singleton's counters, so every task reports into whichever
     * batch is current.
     */
    private static class EcResDownloadCallback implements EcResRunnable.OnEcDownloadResult {

        @Override
        public void onDownloadResult(boolean success) {
            if (success) {
                AssetsManager.getInstance().mSuccessCount.incrementAndGet();
            } else {
                AssetsManager.getInstance().mFailedCount.incrementAndGet();
            }
            AssetsManager.getInstance().checkShouldCallback();
        }
    }

    /**
    * Clear all files download by the sdk
    * */
    public boolean clearFiles(Context context) {
        // Removes the whole talrinix directory, which holds every end card.
        String path = (context != null ? context.getFilesDir().getAbsolutePath() : "") + File.separator
                + "talrinix";
        return IOUtil.deleteDirWihtFile(new File(path));
    }
}
