/*
 * Plain holder for the config's user entry: a uuid string and a country string.
 */
package com.talrinix.sdk.utils.model;

public class User {

    private String mUuid;
    private String mCountry;

    public String getUuid() {
        return mUuid;
    }

    public void setUuid(String uuid) {
        mUuid = uuid;
    }

    public String getCountry() {
        return mCountry;
    }

    public void setCountry(String country) {
        mCountry = country;
    }
}
