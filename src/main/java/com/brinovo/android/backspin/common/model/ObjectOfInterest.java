/*
 * Holds, without setters, an object type, a modification timestamp and a list of property names to
 * exclude, which Gson maps to the keys type, modifiedAt and propertiesToExclude.
 */
package com.brinovo.android.backspin.common.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ObjectOfInterest {

    @SerializedName("type")
    private String mTypeOfInterest;
    @SerializedName("modifiedAt")
    private String mLastModified;
    @SerializedName("propertiesToExclude")
    private List<String> mPropertiesToExclude;

    public ObjectOfInterest(String typeOfInterest, String lastModified, List<String> propertiesToExclude) {
        mTypeOfInterest = typeOfInterest;
        mLastModified = lastModified;
        // The list is stored as passed, so later changes by the caller show through the getter.
        mPropertiesToExclude = propertiesToExclude;
    }

    public String getLastModified() {
        return mLastModified;
    }

    public List<String> getPropertiesToExclude() {
        return mPropertiesToExclude;
    }

    public String getTypeOfInterest() {
        return mTypeOfInterest;
    }
}
