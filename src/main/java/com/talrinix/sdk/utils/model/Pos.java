/*
 * Plain holder for one position: ids linking it to a creative and an end card, its page URL and
 * end-card parameters, and fields filled at run time.
 */
package com.talrinix.sdk.utils.model;

/**
 * One position of the config. type 0 shows in a container, type 1 full screen.
 */
public class Pos {

    private int mId;
    private int mType;
    private int mCrid;
    /**
     * Key of the end card this position opens; BTActivity uses it for every EcWebView call.
     */
    private int mEcid;
    /**
     * url and file are the only fields that buildPositionJson leaves out of the JSON sent to pages
     * and reports.
     */
    private String mUrl;
    /**
     * When not empty, BTActivity reloads the end-card page from the display URL.
     */
    private String mEcps;
    /**
     * The downloaded page HTML.
     */
    private String mFile;
    /**
     * Set by BTPosition.load.
     */
    private String mSource;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public int getCrid() {
        return mCrid;
    }

    public void setCrid(int crid) {
        mCrid = crid;
    }

    public int getEcid() {
        return mEcid;
    }

    public void setEcid(int ecid) {
        mEcid = ecid;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getEcps() {
        return mEcps;
    }

    public void setEcps(String ecps) {
        mEcps = ecps;
    }

    public String getFile() {
        return mFile;
    }

    public void setFile(String file) {
        mFile = file;
    }

    public String getSource() {
        return mSource;
    }

    public void setSource(String source) {
        mSource = source;
    }
}
