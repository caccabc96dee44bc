package com.brinovo.android.backspin.api.account.fields;

import com.brinovo.android.backspin.common.model.account.ProfileFieldDefinition;
import com.brinovo.android.backspin.common.model.account.ProfileFreeTextValue;
import com.brinovo.android.backspin.common.utils.StringUtil;

/**
 * A field for inputs of a range of two values of any type.
 */
public class AccountFieldFreeTextRange extends AccountFieldFreeText
{
	public AccountFieldFreeTextRange(ProfileFieldDefinition definition)
	{
		super(definition);
	}

	/**
	 * Set both upper and lower values at once
	 * 
	 * @param lower
	 * @param upper
	 */
	public void setValues(String lower, String upper)
	{
		// Both bounds must be non-empty, or the call does nothing and the previous range stays.
		// The order of lower and upper is not checked.
		if (!StringUtil.isNullOrEmpty(lower) && !StringUtil.isNullOrEmpty(upper))
		{
			ProfileFreeTextValue left = new ProfileFreeTextValue();
			left.setValue(lower);
			ProfileFreeTextValue right = new ProfileFreeTextValue();
			right.setValue(upper);
			definition.getFieldInput().setFreeTextRangeFrom(left);
			definition.getFieldInput().setFreeTextRangeTo(right);
		}
	}

	/**
	 * Getter for the lower value
	 * 
	 * @return String
	 */
	public String getLowerValue()
	{
		// An unset bound reads as "".
		if (definition.getFieldInput().getFreeTextRangeFrom() == null) return "";
		return definition.getFieldInput().getFreeTextRangeFrom().getValue();
	}

	/**
	 * Getter for the upper value
	 * 
	 * @return String
	 */
	public String getUpperValue()
	{
		if (definition.getFieldInput().getFreeTextRangeTo() == null) return "";
		return definition.getFieldInput().getFreeTextRangeTo().getValue();
	}

	@Override
	public String getContent()
	{
		// Only the lower bound is checked, because setValues always sets both together. "10" and
		// "20" give "10 - 20".
		if (definition.getFieldInput().getFreeTextRangeFrom() == null) return "";
		else return definition.getFieldInput().getFreeTextRangeFrom().getValue() + " - "
				+ definition.getFieldInput().getFreeTextRangeTo().getValue();
	}
}
