package com.brinovo.android.backspin.api.account.fields;

import com.brinovo.android.backspin.common.model.account.ProfileDomainValue;

/**
 * An abstraction layer over {@link ProfileDomainValue}
 * 
 */
public class AccountInputItem
{
	/**
	 * Holds the given domain value itself, so its id and label are read from it on each call.
	 */
	ProfileDomainValue domainValue;

	public AccountInputItem(ProfileDomainValue value)
	{
		this.domainValue = value;
	}

	/**
	 * Returns the String representation of this input value
	 * 
	 * @return String
	 */
	public String getDescription()
	{
		return domainValue.getLabel();
	}

	public ProfileDomainValue getProfileDomainValue()
	{
		return domainValue;
	}

	@Override
	public String toString()
	{
		return domainValue.getLabel();
	}

	/**
	 * Equal when the wrapped domain values share an id, so two wrappers of the same value match.
	 */
	@Override
	public boolean equals(Object o)
	{
		return ((o != null) && (o instanceof AccountInputItem) && (((AccountInputItem) o).getProfileDomainValue()
				.getId() == domainValue.getId()));
	}
}
