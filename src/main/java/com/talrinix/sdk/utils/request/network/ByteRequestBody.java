/*
 * Holds a byte array exactly as given, with no copy, so the caller and byteArray share the same
 * array.
 */
package com.talrinix.sdk.utils.request.network;

/**
 * Bytes of a request body, or of a response body.
 */
public class ByteRequestBody {

    private byte[] mBytes;

    public ByteRequestBody(byte[] bytes) {
        mBytes = bytes;
    }

    public byte[] byteArray() {
        return mBytes;
    }
}
