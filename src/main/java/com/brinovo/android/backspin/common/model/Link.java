/*
 * Describes a typed link from a parent to a child entity, reading the child id, child type and
 * scope id from the JSON keys id, type and scopeId. The child id doubles as the server id. The
 * parent is never stored: setParent only copies its scope id, and subclasses supply getParent.
 */
package com.brinovo.android.backspin.common.model;

import com.google.gson.annotations.SerializedName;

public abstract class Link<TParent extends Scoped, TChild extends Scoped> extends BaseEntity implements Scoped {

    public Link() {
    }

    @SerializedName("id")
    protected String mChildId;

    @SerializedName("type")
    protected String mChildType;

    protected int mId;

    protected TChild mChild;

    @SerializedName("scopeId")
    protected int mScopeId;

    public abstract TParent getParent();

    public TChild getChild() {
        return mChild;
    }

    public String getChildId() {
        return mChildId;
    }

    public String getChildType() {
        return mChildType;
    }

    public int getId() {
        return mId;
    }

    @Override
    public int getScopeId() {
        return mScopeId;
    }

    @Override
    public String getServerId() {
        return mChildId;
    }

    public void setChild(TChild child) {
        this.mChild = child;
    }

    public void setParent(TParent parent) {
        this.mScopeId = parent.getScopeId();
    }

    @Override
    public void setScopeId(int scopeId) {
        mScopeId = scopeId;
    }

    public Link(String childId, String childType, int scopeId) {
        mChildId = childId;
        mChildType = childType;
        mScopeId = scopeId;
    }

}
