/*
 * Plain entity that ties one item, identified by an id and a type string, to a scope.
 */
package com.brinovo.android.backspin.common.model.leaflet;

import com.brinovo.android.backspin.common.model.BaseEntity;

public class LeafletItem extends BaseEntity {

    private int mId;
    private int mScopeId;

    private int mItemId;
    private String mItemType;

    public LeafletItem() {
    }

    public int getId() {
        return mId;
    }

    public int getItemId() {
        return mItemId;
    }

    public String getItemType() {
        return mItemType;
    }

    public int getScopeId() {
        return mScopeId;
    }

    /**
     * Sets only the scope, item id and item type, so mId keeps its default of 0.
     */
    public LeafletItem(int scopeId, int itemId, String itemType) {
        mScopeId = scopeId;
        mItemId = itemId;
        mItemType = itemType;

    }
}
