/*
 * Plain holder for the config's app entry: a numeric id and a string app id.
 */
package com.talrinix.sdk.utils.model;

public class App {

    private int mId;
    private String mAppId;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getAppId() {
        return mAppId;
    }

    public void setAppId(String appId) {
        mAppId = appId;
    }
}
