package at.newvoice.mobicall.settings;

import android.os.Bundle;

import at.newvoice.mobicall.R;
import at.newvoice.mobicall.ui.base.OrientedPreferenceActivity;

/**
 * The advanced SIP settings (transport, proxies, STUN/TURN/ICE, DTMF, dialling prefix, video), opened
 * from the SIP section of the settings.
 */
public class SIPSettingsActivity extends OrientedPreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTitle(getString(R.string.app_title));
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.sip_advanced_settings);
    }
}
