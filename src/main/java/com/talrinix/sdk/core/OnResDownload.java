/*
 * Callback told when one batch of resource downloads ends, whether it succeeded or not.
 */
package com.talrinix.sdk.core;

/**
 * Result of one download batch: type 0 for positions, 1 for end cards.
 */
public interface OnResDownload {

    void onDownLoadResult(boolean isSuccess, int type);
}
