package com.brinovo.android.backspin.api.account.fields;

import com.brinovo.android.backspin.common.model.account.ProfileDomainValue;
import com.brinovo.android.backspin.common.model.account.ProfileFieldDefinition;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * A field allowing for a selection from several possibilities, but only one of them can be
 * selected.
 */
public class AccountFieldSingleChoice extends AccountField
{
	public AccountFieldSingleChoice(ProfileFieldDefinition definition)
	{
		super(definition);
	}

	/**
	 * Setter for the chosen value
	 * 
	 * @param value
	 */
	public void setField(AccountInputItem value)
	{
		// Clearing first keeps at most one chosen value, so a new choice replaces the old one.
		definition.getFieldInput().getDomainValues().clear();
		definition.getFieldInput().getDomainValues().add(value.getProfileDomainValue());
	}

	/**
	 * Removes the provided value from this field
	 * 
	 * @param value
	 */
	public void removeField(AccountInputItem value)
	{
		// Removing the chosen value empties the field, and getChosenItem then returns null. Any
		// other value changes nothing.
		definition.getFieldInput().getDomainValues().remove(value.getProfileDomainValue());
	}

	/**
	 * Getter for the chosen value
	 * 
	 * @return AccountInputItem
	 */
	public AccountInputItem getChosenItem()
	{
		// null when nothing is chosen.
		if (!definition.getFieldInput().getDomainValues().isEmpty())
		{
			return new AccountInputItem(definition.getFieldInput().getDomainValues().iterator().next());
		}
		else
		{
			return null;
		}
	}

	/**
	 * Returns a list of all possible values
	 * 
	 * @return List
	 */
	public List<AccountInputItem> getInputItems()
	{
		// All possible values from the domain, not only the chosen one.
		List<AccountInputItem> items = new LinkedList<AccountInputItem>();
		for (ProfileDomainValue value : definition.getDomain().getDomainValues())
		{
			items.add(new AccountInputItem(value));
		}
		return items;
	}

	@Override
	public String getContent()
	{
		Collection<ProfileDomainValue> values = definition.getFieldInput().getDomainValues();
		// Empty gives "", otherwise the label of the single chosen value.
		if (values.isEmpty()) return "";
		return values.iterator().next().getLabel();
	}
}
