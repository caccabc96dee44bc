/*
 * Holds one deserialized batch of entities of a single element type, together with a type tag and
 * a modification stamp that Gson reads from the JSON keys modifiedAt, type and dtos.
 */
package com.brinovo.android.backspin.common.model.collection;

import com.brinovo.android.backspin.common.model.BaseEntity;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class RootScopeDataCollection<T extends BaseEntity> {

    @SerializedName("modifiedAt")
    private String mModifiedAt;

    @SerializedName("type")
    private String mType;

    @SerializedName("dtos")
    private List<T> mItems;

    /**
     * Starts with an empty list so getItems returns a list, not null, when the JSON has no dtos
     * key.
     */
    public RootScopeDataCollection() {
        mItems = new ArrayList<>();
    }

    public List<T> getItems() {
        return mItems;
    }

    public String getModifiedAt() {
        return mModifiedAt;
    }

    public String getType() {
        return mType;
    }


    public void setModifiedAt(String modifiedAt) {
        mModifiedAt = modifiedAt;
    }
}
