package com.brinovo.android.backspin.api.account;

import com.brinovo.android.backspin.api.BackspinSdk;
import com.brinovo.android.backspin.api.account.fields.AccountField;
import com.brinovo.android.backspin.api.account.fields.AccountFieldFreeTextMulti;
import com.brinovo.android.backspin.api.account.fields.AccountFieldFreeTextRange;
import com.brinovo.android.backspin.api.account.fields.AccountFieldFreeTextSingle;
import com.brinovo.android.backspin.api.account.fields.AccountFieldMultiChoice;
import com.brinovo.android.backspin.api.account.fields.AccountFieldRange;
import com.brinovo.android.backspin.api.account.fields.AccountFieldSingleChoice;
import com.brinovo.android.backspin.common.data.loaders.Callback;
import com.brinovo.android.backspin.common.model.account.AccountProfile;
import com.brinovo.android.backspin.common.model.account.ProfileFieldDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * The API interface to show and manipulate the user's account data
 * 
 * @Deprecated
 * 
 */
@Deprecated
public class AccountEditor
{
	private AccountProfile profile;
	private List<AccountField> fields;

	/**
	 * Constructs a new editor
	 * 
	 * @param profile
	 */
	public AccountEditor(AccountProfile profile)
	{
		this.profile = profile;
		fields = new ArrayList<AccountField>();

		// One field per definition, in definition order. Definitions with an unrecognised input or
		// domain type get no field, so the list can be shorter than the definitions.
		for (ProfileFieldDefinition definition : profile.getProfileFieldDefinitions())
		{
			// getInputType() must not be null, since equals is called on it.
			if (definition.getInputType().equals("DOMAIN"))
			{
				String domainType = definition.getDomain().getDomainType();
				if (domainType.equals("SINGLE_SELECTION")) fields.add(new AccountFieldSingleChoice(definition));
				else if (domainType.equals("MULTI_SELECTION")) fields.add(new AccountFieldMultiChoice(definition));
				else if (domainType.equals("RANGE")) fields.add(new AccountFieldRange(definition));
			}
			else if (definition.getInputType().equals("FREE_TEXT_RANGE")) fields.add(new AccountFieldFreeTextRange(
					definition));
			else if (definition.getInputType().equals("FREE_TEXT_MULTI_VALUE")) fields.add(new AccountFieldFreeTextMulti(
					definition));
			else if (definition.getInputType().equals("FREE_TEXT_SINGLE_VALUE")) fields.add(new AccountFieldFreeTextSingle(
					definition));
		}
	}

	/**
	 * Returns a list of all account fields
	 * 
	 * @return List
	 */
	public List<AccountField> getAccountFields()
	{
		// Returns the live list. Its fields write into the profile's definitions, and synchronize
		// later sends that profile.
		return fields;
	}

	/**
	 * Synchronizes the data with the server. If you want to observe the
	 * progress, use {@link #synchronize(Callback)} instead.
	 */
	public void synchronize()
	{
		// Sends the profile whose definitions the fields have already changed in place.
		BackspinSdk.Data.updateAccountProfile(profile);
	}

	/**
	 * Synchronizes the data with the server. An observer can be connected to
	 * see the progress, otherwise just use {@link #synchronize()}.
	 * 
	 * @param progressObserver
	 */

	public void synchronize(Callback progressObserver)
	{
		BackspinSdk.Data.updateAccountProfile(profile, progressObserver);
	}

	/**
	 * Passes a specific field to the matching callback of the editor
	 * 
	 * @param field
	 * @param editor
	 */
	public void editField(AccountField field, AccountFieldEditor editor)
	{
		// Exactly one callback is made for a known field type. An unrecognised field calls
		// nothing.
		if (field instanceof AccountFieldSingleChoice) editor.onSingleChoice((AccountFieldSingleChoice) field);
		else if (field instanceof AccountFieldMultiChoice) editor.onMultiChoice((AccountFieldMultiChoice) field);
		else if (field instanceof AccountFieldRange) editor.onRangeChoice((AccountFieldRange) field);
		else if (field instanceof AccountFieldFreeTextSingle) editor.onFreeTextSingle((AccountFieldFreeTextSingle) field);
		else if (field instanceof AccountFieldFreeTextRange) editor.onFreeTextRange((AccountFieldFreeTextRange) field);
		else if (field instanceof AccountFieldFreeTextMulti) editor.onFreeTextMulti((AccountFieldFreeTextMulti) field);
	}
}
