/*
 * Stand-in for the ad SDK that the page bridge forwards to: only the members BTJsBridge calls.
 * It compiles with the library and stays out of its jar; the host app brings the real SDK.
 */
package com.openmediation.sdk.utils.error;

public class Error {

    private int mErrorCode;
    private String mErrorMessage;

    public Error(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
