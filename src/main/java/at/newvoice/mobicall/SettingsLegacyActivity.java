/*
 * Shows the legacy preferences screen, inflated from a resource, and opens SwitchSettingsActivity
 * when the nvrswitchActivity preference is tapped. The lifecycle overrides only delegate to the
 * superclass.
 */
package at.newvoice.mobicall;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;

import at.newvoice.mobicall.settings.SwitchSettingsActivity;

/**
 * This activity shows the legacy settings preferences of our app.
 */
public class SettingsLegacyActivity extends OrientedPreferenceActivity {

    /**
     * This function inflates the Settings menu
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        // The title is set before super.onCreate and the preference inflation.
        setTitle(getString(R.string.app_title));
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.legacy_settings);

        // The resource must define a preference with this key; otherwise findPreference returns
        // null and setting the listener throws.
        Preference connectionPref = findPreference("nvrswitchActivity");
        connectionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(SettingsLegacyActivity.this, SwitchSettingsActivity.class);
                startActivity(i);
                // Returning false marks the click as not consumed, so the preference's default
                // click handling still runs after the activity is started.
                return false;
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
