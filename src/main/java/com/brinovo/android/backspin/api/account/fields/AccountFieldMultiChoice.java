package com.brinovo.android.backspin.api.account.fields;

import com.brinovo.android.backspin.common.model.account.ProfileDomainValue;
import com.brinovo.android.backspin.common.model.account.ProfileFieldDefinition;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A field allowing an arbitrary number of choices from several possibles
 */
public class AccountFieldMultiChoice extends AccountField
{
	public AccountFieldMultiChoice(ProfileFieldDefinition definition)
	{
		super(definition);
	}

	/**
	 * Adds a value to this field
	 * 
	 * @param value
	 */
	public void addField(AccountInputItem value)
	{
		// Compared by id, so adding a value that is already chosen does nothing.
		for (ProfileDomainValue val : definition.getFieldInput().getDomainValues())
		{
			if (val.getId() == value.getProfileDomainValue().getId()) return;
		}
		definition.getFieldInput().getDomainValues().add(value.getProfileDomainValue());
	}

	/**
	 * Removes the provided value from this field
	 * 
	 * @param value
	 */
	public void removeField(AccountInputItem value)
	{
		// Unlike addField, removal relies on ProfileDomainValue's own equals, not an id
		// comparison. An unchosen value leaves the field unchanged.
		definition.getFieldInput().getDomainValues().remove(value.getProfileDomainValue());
	}

	/**
	 * Returns a list of all values currently entered
	 * 
	 * @return List
	 */
	public List<AccountInputItem> getChosenItems()
	{
		// New wrappers in a new list on every call. Editing the list does not change the field.
		List<AccountInputItem> chosen = new LinkedList<AccountInputItem>();
		for (ProfileDomainValue value : definition.getFieldInput().getDomainValues())
		{
			chosen.add(new AccountInputItem(value));
		}
		return chosen;
	}

	/**
	 * Returns a list of all possible values
	 * 
	 * @return List
	 */
	public List<AccountInputItem> getInputItems()
	{
		List<AccountInputItem> items = new LinkedList<AccountInputItem>();
		// All possible values from the domain, chosen or not.
		for (ProfileDomainValue value : definition.getDomain().getDomainValues())
		{
			items.add(new AccountInputItem(value));
		}
		return items;
	}

	@Override
	public String getContent()
	{
		String text = "";
		Iterator<ProfileDomainValue> iterator = definition.getFieldInput().getDomainValues().iterator();
		// Labels joined with ", ". Nothing chosen gives "".
		if (iterator.hasNext()) text += iterator.next().getLabel();
		while (iterator.hasNext())
		{
			text += ", " + iterator.next().getLabel();
		}
		return text;
	}
}
