/*
 * Base for every asset-domain model, holding the id, type, scope id and server modification time
 * under their JSON keys. Identity is the triple of id, type and scope id: equals and hashCode both
 * use just those fields. fillFrom lets a child object take over a parent's identity fields.
 * getServerId and getId return the same field.
 */
package com.brinovo.android.backspin.assets.model;

import com.brinovo.android.backspin.common.model.BaseEntity;
import com.brinovo.android.backspin.common.model.Scoped;
import com.google.gson.annotations.SerializedName;

/**
 * Wrapper class to ensure a uniform way to cope with the id field.
 */
@SuppressWarnings("unchecked")
public class AssetsModel extends BaseEntity implements Scoped
{
	/**
	 * Uniquely identifies an object.
	 */
	public static final String Id = "id";
	@SerializedName(Id) protected String mId;

	/**
	 * The type of the object.
	 */
	public static final String Type = "type";
	@SerializedName(Type) protected String mType;

	/**
	 * The scope distinguished by scopeId.
	 */
	public static final String ScopeId = "scopeId";
	@SerializedName(ScopeId) protected int mScopeId;

	/**
	 * The last time this object was modified in the server.
	 */
	public static final String ModifiedAt = "modifiedAt";
	@SerializedName(ModifiedAt) protected String mModifiedAt;

	/**
	 * Only objects of exactly the same class can be equal; modification time is ignored, so two
	 * copies that differ only in mModifiedAt compare equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		AssetsModel modelObject = (AssetsModel)o;

		if (mScopeId != modelObject.mScopeId) {
			return false;
		}
		if (mId != null ? !mId.equals(modelObject.mId) : modelObject.mId != null) {
			return false;
		}
		return mType != null ? mType.equals(modelObject.mType) : modelObject.mType == null;
	}

	/**
	 * Copies id, scope and modification time, but takes the type from the argument rather than
	 * from the source, so the copy carries its own class's type name.
	 */
	protected void fillFrom(AssetsModel from, String type) {
		mType = type;
		mId = from.mId;
		mScopeId = from.mScopeId;
		mModifiedAt = from.mModifiedAt;
	}

	public String getId() {
		return mId;
	}

	public String getModifiedAt() {
		return mModifiedAt;
	}

	@Override
	public int getScopeId() {
		return mScopeId;
	}

	@Override
	public String getServerId() {
		return mId;
	}

	public String getType() {
		return mType;
	}

	/**
	 * A null id or type counts as 0; for id null, type null and scope 5 the result is 31 * (31 * 0
	 * + 0) + 5 = 5.
	 */
	@Override
	public int hashCode() {
		int result = mId != null ? mId.hashCode() : 0;
		result = 31 * result + (mType != null ? mType.hashCode() : 0);
		result = 31 * result + mScopeId;
		return result;
	}

	public void setId(String id) {
		mId = id;
	}

	@Override
	public void setScopeId(int scopeId) {
		mScopeId = scopeId;
	}
}
