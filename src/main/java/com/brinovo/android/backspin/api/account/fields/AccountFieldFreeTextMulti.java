package com.brinovo.android.backspin.api.account.fields;

import com.brinovo.android.backspin.common.model.account.ProfileFieldDefinition;
import com.brinovo.android.backspin.common.model.account.ProfileFreeTextValue;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A field allowing one or multiple values, which can be of any type
 */
public class AccountFieldFreeTextMulti extends AccountFieldFreeText
{
	public AccountFieldFreeTextMulti(ProfileFieldDefinition definition)
	{
		super(definition);
	}

	/**
	 * Returns all values currently entered
	 * 
	 * @return
	 */
	public List<String> getItems()
	{
		// A fresh copy of the values. Changing it does not change the field; use addItem and
		// removeItem.
		List<String> values = new LinkedList<String>();
		for (ProfileFreeTextValue val : definition.getFieldInput().getFreeTextValues())
			values.add(val.getValue());
		return values;
	}

	/**
	 * Adds a new entry to this field
	 * 
	 * @param value
	 */
	public void addItem(String value)
	{
		ProfileFreeTextValue free = new ProfileFreeTextValue();
		free.setValue(value);
		// Duplicates are kept: adding the same text twice stores two entries.
		definition.getFieldInput().getFreeTextValues().add(free);
	}

	/**
	 * Removes the specific value from this field
	 * 
	 * @param value
	 */
	public void removeItem(String value)
	{
		for (ProfileFreeTextValue val : definition.getFieldInput().getFreeTextValues())
		{
			// Only the first matching entry is removed. The break leaves the loop before the
			// iterator is used again.
			if (val.getValue().equals(value))
			{
				definition.getFieldInput().getFreeTextValues().remove(val);
				break;
			}
		}

	}

	@Override
	public String getContent()
	{
		String text = "";
		Iterator<ProfileFreeTextValue> iterator = definition.getFieldInput().getFreeTextValues().iterator();
		// Values joined with ", ": a, b, c gives "a, b, c". No values give "".
		if (iterator.hasNext()) text += iterator.next().getValue();
		while (iterator.hasNext())
		{
			text += ", " + iterator.next().getValue();
		}
		return text;
	}
}
