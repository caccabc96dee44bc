package com.brinovo.android.backspin.api.account.fields;

import com.brinovo.android.backspin.common.model.account.ProfileDomainValue;
import com.brinovo.android.backspin.common.model.account.ProfileFieldDefinition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A field allowing only a range of as lower and upper bound choices
 */
public class AccountFieldRange extends AccountField
{
	public AccountFieldRange(ProfileFieldDefinition definition)
	{
		super(definition);
	}

	/**
	 * Returns the lower bound value
	 * 
	 * @return AccountInputItem
	 */
	public AccountInputItem getLowerItem()
	{
		// null while no lower bound is set.
		if (definition.getFieldInput().getDomainRangeFrom() == null) return null;
		else return new AccountInputItem(definition.getFieldInput().getDomainRangeFrom());
	}

	/**
	 * Returns the upper bound value
	 * 
	 * @return
	 */
	public AccountInputItem getUpperItem()
	{
		if (definition.getFieldInput().getDomainRangeTo() == null) return null;
		else return new AccountInputItem(definition.getFieldInput().getDomainRangeTo());
	}

	/**
	 * Setter for the range; the upper value has to come after the lower one
	 * among the possible values
	 * 
	 * @param lower
	 * @param upper
	 * @return
	 */
	public boolean setRange(AccountInputItem lower, AccountInputItem upper)
	{
		// Finds lower in domain order, then searches only the remaining values for upper, using
		// the same iterator. For domain A, B, C: (A, C) is true; (C, A) and (B, B) are false and
		// leave the range unchanged.
		Iterator<ProfileDomainValue> iterator = definition.getDomain().getDomainValues().iterator();
		while (iterator.hasNext())
		{
			if (iterator.next().equals(lower.getProfileDomainValue()))
			{
				while (iterator.hasNext())
				{
					if (iterator.next().equals(upper.getProfileDomainValue()))
					{
						definition.getFieldInput().setDomainRangeFrom(lower.getProfileDomainValue());
						definition.getFieldInput().setDomainRangeTo(upper.getProfileDomainValue());
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns all possible values to be set transformed into a list
	 * 
	 * @return List
	 */
	public List<AccountInputItem> getInputItems()
	{
		List<AccountInputItem> items = new ArrayList<AccountInputItem>();
		for (ProfileDomainValue value : definition.getDomain().getDomainValues())
		{
			items.add(new AccountInputItem(value));
		}
		return items;
	}

	@Override
	public String getContent()
	{
		AccountInputItem itemL = getLowerItem();
		AccountInputItem itemU = getUpperItem();

		// Both bounds are needed; a half-set range shows "".
		if ((itemL != null) && (itemU != null))
			return itemL.getDescription() + " - " + itemU.getDescription();
		else
			return "";
	}
}
