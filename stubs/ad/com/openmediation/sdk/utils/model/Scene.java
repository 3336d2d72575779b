/*
 * Stand-in for the ad SDK that the page bridge forwards to: only the members BTJsBridge calls.
 * It compiles with the library and stays out of its jar; the host app brings the real SDK.
 */
package com.openmediation.sdk.utils.model;

/**
 * An ad placement's scene, known by its name.
 */
public class Scene {

    private String mN;

    public Scene(String n) {
        mN = n;
    }

    public String getN() {
        return mN;
    }
}
