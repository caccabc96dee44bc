/*
 * Collects the settings for one server: name, client ID, host and port, HTTP host and port, and an
 * optional NVR switch host and port. A checkbox shows or hides the NVR fields. formIsValid checks
 * the fields in order, shows a toast for the first problem and parses the ports into fields that
 * the port getters return. loadServer fills the form from a SecondaryServer for editing.
 */
package at.newvoice.mobicall.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.file.SecondaryServer;

public class ServerDialog extends ADialog
{
	/**
	 * Marks a port that has not been parsed. SecondaryServer also uses this value for a server
	 * without an NVR port.
	 */
	private static final int NO_PORT = -1;
	/**
	 * Shown in the NVR port field when the loaded server has no NVR port.
	 */
	private static final int NVR_DEFAULT_PORT = 9999;

	private EditText m_ServerNameText;
	private EditText m_ServerPortText;
	private EditText m_ServerHostText;
	private EditText m_ClientIDText;
	private EditText m_HttpHostText;
	private EditText m_HttpPortText;

	private CheckBox m_cUseNVRSwitch;
	private EditText m_nvrHostText;
	private EditText m_nvrPortText;
	private LinearLayout m_nvrSettingsLayout;

	/**
	 * Once a port parses successfully it is cached until the next formIsValid call, which re-reads
	 * its field.
	 */
	private int m_iServerPort = NO_PORT;
	/**
	 * Like the server port, these keep NO_PORT until formIsValid gets past their fields, so read
	 * them only after it returns true.
	 */
	private int m_iHttpPort = NO_PORT;
	private int m_iNVRPort = NO_PORT;

	public ServerDialog(Context context)
	{
		super(context);
		
		// The layout must be included before the findViewById calls below, which look up views
		// from it.
		resetLayoutView();
		includeLayout(R.layout.dialog_include_addserver);

		m_nvrSettingsLayout = (LinearLayout)findViewById(R.id.dialog_add_server_nvr_settings_layout);
		m_ServerNameText = (EditText)findViewById(R.id.dialog_new_server_name_edit);
		m_ClientIDText = (EditText)findViewById(R.id.dialog_new_server_client_id_edit);
		m_ServerHostText = (EditText)findViewById(R.id.dialog_new_server_ip_edit);
		m_ServerPortText = (EditText)findViewById(R.id.dialog_new_server_port_edit);
		m_HttpHostText = (EditText)findViewById(R.id.dialog_new_server_http_host_edit);
		m_HttpPortText = (EditText)findViewById(R.id.dialog_new_server_http_port_edit);
		m_cUseNVRSwitch = (CheckBox)findViewById(R.id.dialog_new_server_use_switch_check);
		m_nvrHostText = (EditText)findViewById(R.id.dialog_new_server_nvr_host_edit);
		m_nvrPortText = (EditText)findViewById(R.id.dialog_new_server_nvr_port_edit);

		// The numeric keyboard limits input, but an empty field still fails to parse in
		// formIsValid.
		m_ServerPortText.setInputType(InputType.TYPE_CLASS_NUMBER);
		m_HttpPortText.setInputType(InputType.TYPE_CLASS_NUMBER);
		m_nvrPortText.setInputType(InputType.TYPE_CLASS_NUMBER);

		// The client ID starts with the value saved under "ebClientID", or empty if none is saved.
		SharedPreferences sharedPref = NApplication.getApplicationSharedPreferences();
        String clientID = sharedPref.getString("ebClientID", "");

		m_ClientIDText.setText(clientID);
		setIcon(R.drawable.sitemap);
		setTitle(context.getString(R.string.dialog_add_new_server_title));
		
		// Hiding the NVR fields keeps what was typed in them. formIsValid checks them only while
		// the box is checked.
		m_cUseNVRSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged (CompoundButton buttonView, boolean isChecked)
				{
					if(isChecked)
					{
						m_nvrSettingsLayout.setVisibility(View.VISIBLE);
						m_nvrHostText.requestFocus();
					}
					else
					{
						m_nvrSettingsLayout.setVisibility(View.GONE);
					}
				}
			});
	}

	public String getServerName()
	{
		return m_ServerNameText.getText().toString();
	}

	public String getServerHost()
	{
		return m_ServerHostText.getText().toString();
	}

	/**
	 * Gives -1 unless the last formIsValid call parsed this field.
	 */
	public int getServerPort()
	{
		return m_iServerPort;
	}

	public String getClientID()
	{
		return m_ClientIDText.getText().toString();
	}

	public String getHttpHost()
	{
		return m_HttpHostText.getText().toString();
	}

	public int getHttpPort()
	{
		return m_iHttpPort;
	}

	/**
	 * Reads the checkbox on each call, so it reflects the current state rather than the state at
	 * validation.
	 */
	public boolean getUseSwitch()
	{
		return m_cUseNVRSwitch.isChecked();
	}
	
	public String getNVRHost()
	{
		return m_nvrHostText.getText().toString();
	}
	
	public int getNVRPort()
	{
		return m_iNVRPort;
	}

	/**
	 * Looks up strings through the application context, not the dialog's own context.
	 */
	private String getString(int id)
	{
		return NApplication.CONTEXT.getString(id);
	}
	
	/**
	 * Returns false at the first empty required field or unparsable port, in this order: name,
	 * client ID, host, server port, HTTP host, HTTP port, then the NVR host and port. Ports after
	 * the failing field stay at NO_PORT.
	 */
	public boolean formIsValid()
	{
		// Clearing all three ports first means every call parses the current text, and an NVR port
		// from an earlier call does not remain after the box is unchecked.
		m_iServerPort = NO_PORT;
		m_iHttpPort = NO_PORT;
		m_iNVRPort = NO_PORT;
		//check various form fields		
		if(m_ServerNameText.getText().toString().compareTo("") == 0)
		{
			Toast.makeText(m_context, getString(R.string.dialog_add_new_server_empty) + " " + getString(R.string.dialog_add_new_server_name), Toast.LENGTH_LONG).show();
			return false;
		}
		if(m_ClientIDText.getText().toString().compareTo("") == 0)
		{
			Toast.makeText(m_context, getString(R.string.dialog_add_new_server_empty) + " " + getString(R.string.settings_server_eb_clientID_title), Toast.LENGTH_LONG).show();
			return false;
		}
		if(m_ServerHostText.getText().toString().compareTo("") == 0)
		{
			Toast.makeText(m_context, getString(R.string.dialog_add_new_server_empty) + " " + getString(R.string.settings_server_eb_ipaddress_sum), Toast.LENGTH_LONG).show();
			return false;
		}
		// parseInt accepts any int, so for example "70000" or a leading minus sign still passes.
		// Only text that is not a number is rejected.
		if(m_iServerPort == NO_PORT)
		{
			try
			{
				m_iServerPort = Integer.parseInt(m_ServerPortText.getText().toString());
			}
			catch(NumberFormatException ne)
			{
				Toast.makeText(m_context, getString(R.string.settings_server_eb_port_sum) + " " + getString(R.string.dialog_add_new_server_nan), Toast.LENGTH_LONG).show();
				return false;				
			}
		}
		if(m_HttpHostText.getText().toString().compareTo("") == 0)
		{
			Toast.makeText(m_context, getString(R.string.dialog_add_new_server_empty) + " " + getString(R.string.settings_server_eb_alerthost_sum), Toast.LENGTH_LONG).show();
			return false;
		}
		if(m_iHttpPort == NO_PORT)
		{
			try
			{
				m_iHttpPort = Integer.parseInt(m_HttpPortText.getText().toString());
			}
			catch(NumberFormatException ne)
			{
				Toast.makeText(m_context, getString(R.string.settings_server_eb_alertport_sum) + " " + getString(R.string.dialog_add_new_server_nan), Toast.LENGTH_LONG).show();
				return false;				
			}
		}
		// With the switch off, both NVR fields are skipped and getNVRPort stays -1.
		if(getUseSwitch())
		{
			if(m_nvrHostText.getText().toString().compareTo("") == 0)
			{
				Toast.makeText(m_context, getString(R.string.dialog_add_new_server_empty) + " " + getString(R.string.settings_nvr_host_sum), Toast.LENGTH_LONG).show();
				return false;
			}
			if(m_iNVRPort == NO_PORT)
			{
				try
				{
					m_iNVRPort = Integer.parseInt(m_nvrPortText.getText().toString());
				}
				catch(NumberFormatException ne)
				{
					Toast.makeText(m_context, getString(R.string.settings_nvr_port_sum) + " " + getString(R.string.dialog_add_new_server_nan), Toast.LENGTH_LONG).show();
					return false;				
				}
			}
		}
		return true;
	}
	
	/**
	 * Only fills the text fields. The port fields stay unchanged until formIsValid parses them.
	 * Setting the checkbox also fires its listener, which shows or hides the NVR fields.
	 */
	public void loadServer(SecondaryServer server)
	{
		m_ServerNameText.setText(server.getName());
		m_ClientIDText.setText(server.getClientID());
		m_ServerHostText.setText(server.getHost());
		m_ServerPortText.setText(String.valueOf(server.getPort()));
		m_HttpHostText.setText(server.getHttpHost());
		m_HttpPortText.setText(String.valueOf(server.getHttpPort()));
		m_cUseNVRSwitch.setChecked(server.getUseSwitch());
		m_nvrHostText.setText(server.getSwitchHost());
		int nvrPort = server.getSwitchPort();
		if(nvrPort == NO_PORT)
		{
			nvrPort = NVR_DEFAULT_PORT;
		}
		m_nvrPortText.setText(String.valueOf(nvrPort));
	}
}
