/*
 * Keeps header pairs in a LinkedHashMap, so insertion order is kept. Setting a name again replaces
 * its value but keeps its first position. set returns this, so calls can be chained.
 */
package com.talrinix.sdk.utils.request.network;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request header names and values, in the order they were set.
 */
public class Headers {

    private Map<String, String> mHeaders = new LinkedHashMap<>();

    public Headers set(String name, String value) {
        mHeaders.put(name, value);
        return this;
    }

    public Map<String, String> toMap() {
        return mHeaders;
    }
}
