/*
 * Builds the base request headers; each call returns a new Headers object, so a caller can add to
 * it freely.
 */
package com.talrinix.sdk.utils.request;

import com.talrinix.sdk.utils.request.network.Headers;

public class HeaderUtils {

    /**
     * Every request of the SDK sends a JSON body.
     */
    public static Headers getBaseHeaders() {
        return new Headers().set("Content-Type", "application/json; charset=utf-8");
    }
}
