/*
 * Plain holder for the parsed configuration: the app and user entries, positions and end cards,
 * end-card data, the report URL and the download retry delays. Fields start as null or 0 and are
 * filled only through the setters.
 */
package com.talrinix.sdk.utils.model;

import java.util.List;

import org.json.JSONObject;

public class Config {

    /**
     * 1 turns debug logging on.
     */
    private int mD;
    private App mApp;
    private User mUser;
    private List<Pos> mPos;
    private List<EndCard> mEcs;
    private JSONObject mEcData;
    /**
     * Base report address, of the kind that RequestBuilder.buildLrUrl appends key and event
     * parameters to.
     */
    private String mLogUrl;
    /**
     * Delays in seconds before each download retry.
     */
    private List<Integer> mRetries;

    public int getD() {
        return mD;
    }

    public void setD(int d) {
        mD = d;
    }

    public App getApp() {
        return mApp;
    }

    public void setApp(App app) {
        mApp = app;
    }

    public User getUser() {
        return mUser;
    }

    public void setUser(User user) {
        mUser = user;
    }

    public List<Pos> getPos() {
        return mPos;
    }

    public void setPos(List<Pos> pos) {
        mPos = pos;
    }

    public List<EndCard> getEcs() {
        return mEcs;
    }

    public void setEcs(List<EndCard> ecs) {
        mEcs = ecs;
    }

    public JSONObject getEcData() {
        return mEcData;
    }

    public void setEcData(JSONObject ecData) {
        mEcData = ecData;
    }

    public String getLogUrl() {
        return mLogUrl;
    }

    public void setLogUrl(String logUrl) {
        mLogUrl = logUrl;
    }

    public List<Integer> getRetries() {
        return mRetries;
    }

    public void setRetries(List<Integer> retries) {
        mRetries = retries;
    }
}
