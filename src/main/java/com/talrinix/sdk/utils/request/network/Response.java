/*
 * Holds the status code and the fully read body of a request that got an answer. close only
 * disconnects the kept connection, and body stays readable after close.
 */
package com.talrinix.sdk.utils.request.network;

import java.io.Closeable;
import java.net.HttpURLConnection;

/**
 * Status and body of an answered request; close releases its connection.
 */
public class Response implements Closeable {

    private int mCode;
    private ByteRequestBody mBody;
    private HttpURLConnection mConnection;

    Response(int code, ByteRequestBody body, HttpURLConnection connection) {
        mCode = code;
        mBody = body;
        mConnection = connection;
    }

    public int code() {
        return mCode;
    }

    public ByteRequestBody body() {
        return mBody;
    }

    @Override
    public void close() {
        mConnection.disconnect();
    }
}
