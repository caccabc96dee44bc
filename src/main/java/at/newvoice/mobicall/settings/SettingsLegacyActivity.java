/*
 * Shows a preference screen inflated from the legacy_settings resource, whose nvrswitchActivity
 * entry opens SwitchSettingsActivity.
 */
package at.newvoice.mobicall.settings;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;

import at.newvoice.mobicall.R;
import at.newvoice.mobicall.ui.base.OrientedPreferenceActivity;

public class SettingsLegacyActivity extends OrientedPreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTitle(getString(R.string.app_title));
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.legacy_settings);

        // findPreference returns null if the resource has no item with this key, and the next line
        // would then throw. The key must therefore stay in step with legacy_settings.
        Preference nvrswitchActivity = findPreference("nvrswitchActivity");
        nvrswitchActivity.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent switchIntent = new Intent(SettingsLegacyActivity.this, SwitchSettingsActivity.class);
                startActivity(switchIntent);
                // Returning false leaves the click unhandled, so the preference's own default
                // click behaviour still runs after SwitchSettingsActivity is started.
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
