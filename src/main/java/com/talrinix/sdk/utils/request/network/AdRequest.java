/*
 * Gives the only way to start a request, as POST; the private constructor keeps it from being
 * instantiated.
 */
package com.talrinix.sdk.utils.request.network;

public class AdRequest {

    private AdRequest() {
    }

    public static Request post() {
        return new Request("POST");
    }
}
