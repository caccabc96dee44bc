/*
 * Plain entity that records, within a scope, that an object identified by an id and a type string
 * is liked.
 */
package com.brinovo.android.backspin.common.model.likes;

import com.brinovo.android.backspin.common.model.BaseEntity;

public class Like extends BaseEntity {

    private int mId;
    private int mScopeId;

    private int mLikedId;
    private String mLikedType;

    public Like() {
    }

    public int getId() {
        return mId;
    }

    public int getLikedId() {
        return mLikedId;
    }

    public String getLikedType() {
        return mLikedType;
    }

    public int getScopeId() {
        return mScopeId;
    }

    /**
     * Sets only the scope, liked id and liked type, so mId keeps its default of 0.
     */
    public Like(int scopeId, int likedId, String likedType) {
        mScopeId = scopeId;
        mLikedId = likedId;
        mLikedType = likedType;

    }
}
