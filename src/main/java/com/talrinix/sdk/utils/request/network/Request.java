/*
 * Builds one HTTP request and runs it on a worker thread. AdRequest.post creates the builder, and
 * each setter stores one field and returns this. performRequest hands send to WorkExecutor. send
 * opens an HttpURLConnection and applies the method, timeouts, redirect flag and headers. It then
 * writes the body if there is one and reads the whole answer into memory. The Response it returns
 * keeps the connection open until close is called. The callback decides who closes it.
 */
package com.talrinix.sdk.utils.request.network;

import android.content.Context;

import com.talrinix.sdk.utils.DeveloperLog;
import com.talrinix.sdk.utils.IOUtil;
import com.talrinix.sdk.utils.WorkExecutor;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Builder of one HTTP request, sent off the UI thread by performRequest.
 */
public class Request {

    private String mMethod;
    private String mUrl;
    private Headers mHeaders;
    private ByteRequestBody mBody;
    /**
     * Timeouts are in milliseconds and go straight to HttpURLConnection. The default of 0 means no
     * timeout at all.
     */
    private int mConnectTimeout;
    private int mReadTimeout;
    /**
     * Unless it is set, redirects are not followed.
     */
    private boolean mInstanceFollowRedirects;
    private OnRequestCallback mCallback;

    /**
     * Package-private, so code outside this package must start from AdRequest.post.
     */
    Request(String method) {
        mMethod = method;
    }

    public Request url(String url) {
        mUrl = url;
        return this;
    }

    public Request headers(Headers headers) {
        mHeaders = headers;
        return this;
    }

    public Request body(ByteRequestBody body) {
        mBody = body;
        return this;
    }

    public Request connectTimeout(int timeout) {
        mConnectTimeout = timeout;
        return this;
    }

    public Request readTimeout(int timeout) {
        mReadTimeout = timeout;
        return this;
    }

    public Request instanceFollowRedirects(boolean follow) {
        mInstanceFollowRedirects = follow;
        return this;
    }

    public Request callback(OnRequestCallback callback) {
        mCallback = callback;
        return this;
    }

    /**
     * With a callback, it gets the Response (which it closes) or the error; without one, the
     * request is only sent.
     */
    public void performRequest(Context context) {
        WorkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Response response;
                try {
                    response = send();
                } catch (Exception e) {
                    // A bad URL, a refused connection or a timeout all end up here. The callback
                    // gets e.toString(), which is the exception class name plus its message.
                    DeveloperLog.LogD("request " + mUrl + " failed", e);
                    if (mCallback != null) {
                        mCallback.onRequestFailed(e.toString());
                    }
                    return;
                }
                // With no callback nobody else owns the Response, so it is closed here to
                // disconnect the connection.
                if (mCallback == null) {
                    IOUtil.closeQuietly(response);
                    return;
                }
                mCallback.onRequestSuccess(response);
            }
        });
    }

    private Response send() throws Exception {
        // A URL that is not http or https fails this cast. performRequest then reports it like any
        // other failure.
        HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
        connection.setRequestMethod(mMethod);
        connection.setConnectTimeout(mConnectTimeout);
        connection.setReadTimeout(mReadTimeout);
        connection.setInstanceFollowRedirects(mInstanceFollowRedirects);
        if (mHeaders != null) {
            for (Map.Entry<String, String> header : mHeaders.toMap().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        if (mBody != null) {
            // setDoOutput must be set before getOutputStream. Closing the stream in the try block
            // finishes the body.
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(mBody.byteArray());
            }
        }
        int code = connection.getResponseCode();
        // Codes below 400 are read from getInputStream; 400 and above are read from
        // getErrorStream, because getInputStream throws for them. For example, a 404 reads the
        // error stream.
        InputStream input = code < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream()
                : connection.getErrorStream();
        // getErrorStream can return null when the server sends no body, so the body becomes an
        // empty array instead.
        byte[] data = input == null ? new byte[0] : IOUtil.toByteArray(input);
        IOUtil.closeQuietly(input);
        // The body is already in memory, so the connection is kept only so that Response.close can
        // disconnect it.
        return new Response(code, new ByteRequestBody(data), connection);
    }

    public interface OnRequestCallback {

        void onRequestSuccess(Response response);

        void onRequestFailed(String error);
    }
}
