/*
 * Base for free-text account fields that maps the definition's input data type to Android
 * InputType flags.
 */
package com.brinovo.android.backspin.api.account.fields;

import android.text.InputType;

import com.brinovo.android.backspin.common.model.account.ProfileFieldDefinition;

/**
 * General class for free text related fields
 * 
 */
public abstract class AccountFieldFreeText extends AccountField
{
	public AccountFieldFreeText(ProfileFieldDefinition definition)
	{
		super(definition);
	}

	public int getInputType()
	{
		int type;
		String inputType = definition.getInputDataType();
		// Unknown data types fall back to plain text. DATE, for example, yields the datetime class
		// combined with the date variation.
		if (inputType.equals("STRING")) type = InputType.TYPE_CLASS_TEXT;
		else if (inputType.equals("INTEGER")) type = InputType.TYPE_CLASS_NUMBER;
		else if (inputType.equals("DATE")) type = InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE;
		else if (inputType.equals("EMAIL")) type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
		else type = InputType.TYPE_CLASS_TEXT;
		return type;
	}
}
