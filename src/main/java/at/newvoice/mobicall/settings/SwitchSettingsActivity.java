package at.newvoice.mobicall.settings;

import android.os.Bundle;

import at.newvoice.mobicall.R;
import at.newvoice.mobicall.ui.base.OrientedPreferenceActivity;

/**
 * Preference screen for the switch (NVRSwitch): its host and port.
 */
public class SwitchSettingsActivity extends OrientedPreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTitle(getString(R.string.app_title));
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.switch_settings);
    }
}
