/*
 * Holds an account id, a profile configuration id and the profile's field definitions, and after
 * Gson deserialization passes itself to BaseEntityKt.resolveBackLinks to resolve references.
 */
package com.brinovo.android.backspin.common.model.account;

import com.brinovo.android.backspin.common.model.BaseEntityKt;
import com.brinovo.android.backspin.common.model.BaseModel;
import com.brinovo.android.backspin.common.network.gson.OnGsonDeserialization;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The account profile entity
 */
@Deprecated
public class AccountProfile extends BaseModel implements OnGsonDeserialization
{

	private int accountId;

	private int profileConfigId;

	private Collection<ProfileFieldDefinition> profileFields;

	@Override
	public void onDeserialized()
	{
		//Resolve references
		BaseEntityKt.resolveBackLinks(this);
	}

	public int getAccountId()
	{
		return accountId;
	}

	public void setAccountId(int accountId)
	{
		this.accountId = accountId;
	}

	public int getProfileConfigId()
	{
		return profileConfigId;
	}

	public void setProfileConfigId(int profileConfigId)
	{
		this.profileConfigId = profileConfigId;
	}

	/**
	 * Creates an empty list on first read when none is set, even after the setter stored null, so
	 * this never returns null; it returns the stored collection itself, so adding to it changes
	 * this profile.
	 */
	public Collection<ProfileFieldDefinition> getProfileFieldDefinitions()
	{
		if (profileFields == null)
			profileFields = new ArrayList<>();
		return profileFields;
	}

	public void setProfileFieldDefinitions(Collection<ProfileFieldDefinition> profileFields)
	{
		this.profileFields = profileFields;
	}

	/**
	 * Leaves the field definitions out of the text.
	 */
	@Override
	public String toString()
	{
		return "AccountProfile{" +
				       "accountId=" + accountId +
				       ", profileConfigId=" + profileConfigId +
				       '}';
	}

}
