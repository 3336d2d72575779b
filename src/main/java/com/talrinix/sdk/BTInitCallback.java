/*
 * Callback that TalriNix.init answers with success or with an error text.
 */
package com.talrinix.sdk;

/**
 * Result of TalriNix.init, always delivered on the UI thread.
 */
public interface BTInitCallback {

    void onSuccess();

    void onError(String error);
}
