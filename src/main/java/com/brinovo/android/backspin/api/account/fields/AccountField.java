package com.brinovo.android.backspin.api.account.fields;

import com.brinovo.android.backspin.common.model.account.ProfileFieldDefinition;

/**
 * Base class for the fields, do not extend this.
 * 
 */
public abstract class AccountField
{
	/**
	 * Shared with the profile. Subclasses read and write its field input directly, so every edit
	 * lands in the profile.
	 */
	protected ProfileFieldDefinition definition;

	/**
	 * don't use this
	 * 
	 * @param definition
	 */
	public AccountField(ProfileFieldDefinition definition)
	{
		this.definition = definition;
	}

	/**
	 * Returns the descriptive title of this field
	 * 
	 * @return
	 */
	public String getTitle()
	{
		return definition.getLabel();
	}

	/**
	 * Returns a human-readable text representation of the current value
	 * 
	 * @return
	 */
	public abstract String getContent();
}
