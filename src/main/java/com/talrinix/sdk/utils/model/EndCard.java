/*
 * Plain holder for one end card of the config: its id, version, download URLs and the local page
 * path once unpacked.
 */
package com.talrinix.sdk.utils.model;

import java.util.List;

public class EndCard {

    private int mId;
    /**
     * Together with the id, this is what the config request sends for each end card stored on the
     * device.
     */
    private int mVer;
    private List<String> mUrls;
    /**
     * file:// path of the unpacked index.html.
     */
    private String mFilePath;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public int getVer() {
        return mVer;
    }

    public void setVer(int ver) {
        mVer = ver;
    }

    public List<String> getUrls() {
        return mUrls;
    }

    public void setUrls(List<String> urls) {
        mUrls = urls;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }
}
