/*
 * Treats the definition's free-text value collection as holding at most one entry. Setting a value
 * replaces the whole collection with that single value, and reading returns the first entry or an
 * empty string.
 */
package com.brinovo.android.backspin.api.account.fields;

import com.brinovo.android.backspin.common.model.account.ProfileFieldDefinition;
import com.brinovo.android.backspin.common.model.account.ProfileFreeTextValue;

/**
 * A field allowing only one value, which can be of any type
 */
public class AccountFieldFreeTextSingle extends AccountFieldFreeText
{
	public AccountFieldFreeTextSingle(ProfileFieldDefinition definition)
	{
		super(definition);
	}

	/**
	 * Setter for the value
	 * 
	 * @param value
	 */
	public void setValue(String value)
	{
		// The collection is rewritten only when it is empty or its first value differs, so setting
		// the same value again leaves it untouched.
		if (definition.getFieldInput().getFreeTextValues().isEmpty()
				|| !definition.getFieldInput().getFreeTextValues().iterator().next().getValue().equals(value))
		{
			definition.getFieldInput().getFreeTextValues().clear();
			ProfileFreeTextValue free = new ProfileFreeTextValue();
			free.setValue(value);
			definition.getFieldInput().getFreeTextValues().add(free);
		}
	}

	@Override
	public String getContent()
	{
		if (definition.getFieldInput().getFreeTextValues().isEmpty()) return "";
		return definition.getFieldInput().getFreeTextValues().iterator().next().getValue();
	}
}
