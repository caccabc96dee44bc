/*
 * Wraps the liked object's id and type in a nested link, so Gson writes them under a link key
 * along with an @link flag that starts as true.
 */
package com.brinovo.android.backspin.common.model.likes;

import com.google.gson.annotations.SerializedName;

public class LikeableUpload {


    @SerializedName("link")
    private Link mLink;

    public LikeableUpload() {
    }

    public Link getLink() {
        return mLink;
    }

    /**
     * The outer class may write Link's private fields directly; the no-arg constructor leaves
     * mLink null.
     */
    public LikeableUpload(int likedId, String likedType) {
        mLink = new Link();
        mLink.mId = likedId;
        mLink.mType = likedType;
    }

    public class Link {

        @SerializedName("id")
        private int mId;

        @SerializedName("type")
        private String mType;

        @SerializedName("@link")
        private boolean mIsLink = true;
    }
}
