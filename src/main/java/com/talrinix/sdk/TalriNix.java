package com.talrinix.sdk;

import android.app.Activity;
import android.content.Context;

import com.talrinix.sdk.core.InitImp;
import com.talrinix.sdk.core.PosManager;

/**
 * Static entry points of the SDK. Each call only delegates to InitImp or PosManager.
 */
public final class TalriNix {

    /**
     * SDK初始化
     *
     * @param context  应用上下文
     * @param appKey  应用密钥
     * @param callback 结果回调
     */
    public static void init(Context context, String appKey, BTInitCallback callback) {
        InitImp.init(context, appKey, callback);
    }

    /**
     * Call from the matching Activity lifecycle callback.
     */
    public static void onResume(Activity activity) {
        PosManager.getInstance().onResume(activity);
    }

    public static void onPause(Activity activity) {
        PosManager.getInstance().onPause(activity);
    }

    // if your app uses its own language, you can set it here
    public static void setAppLanguage(String lang) {
        InitImp.setAppLanguage(lang);
    }

}
