/*
 * Runs the accessibility-service step of the welcome flow in a full-screen window that keeps the
 * screen on. On every resume, WelcomeController first decides whether the step is still needed,
 * and then a shared check decides whether the "no red button found" row is shown. When that row is
 * visible the two buttons swap roles and labels. The grant button then skips the step, and the
 * skip button opens the phone's accessibility settings.
 */
package at.newvoice.mobicall.ui.welcome;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import at.newvoice.mobicall.MobicallAccessibilityService;
import at.newvoice.mobicall.R;

public class WelcomeAccessibilityServiceActivity extends FragmentActivity
{
  @Override
  protected void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    setContentView(R.layout.welcome_accessibility_service_activity);
    connectToViews();
  }

  /**
   * Checks on every resume whether this step is still needed; if not, the welcome flow proceeds.
   */
  @Override
  protected void onResume()
  {
    super.onResume();
    WelcomeController.onWelcomeActivityResumed(this);
    // True when the service is not enabled in settings or the phone has no accessibility-readable
    // emergency button. For example, with the service enabled but no readable button, the row is
    // shown, the grant button reads "skip" and the skip button reads "start service".
    final boolean showNoRedButtonFoundRow = showNoRedButtonFoundRow();
    findViewById(R.id.welcome_noRedButtonFound).setVisibility(showNoRedButtonFoundRow ? View.VISIBLE : View.GONE);
    ((Button) findViewById(R.id.welcome_grant_permission_btn)).setText(showNoRedButtonFoundRow ? R.string.welcome_skip_permissions : R.string.welcome_start_accessibility_service_button);
    ((Button) findViewById(R.id.welcome_skip_permission_btn)).setText(showNoRedButtonFoundRow ? R.string.welcome_start_accessibility_service_button : R.string.welcome_skip_permissions);
  }

  private void connectToViews()
  {
    findViewById(R.id.welcome_grant_permission_btn).setOnClickListener(v ->
    {
      // Re-evaluates the same check at click time, so each action always matches the label
      // onResume gave this button.
      if (showNoRedButtonFoundRow())
        WelcomeController.skipStep(this);
      else
        MobicallAccessibilityService.openAccessibilityServicePhoneSettings(this);
    });

    findViewById(R.id.welcome_skip_permission_btn).setOnClickListener(v ->
    {
      if (showNoRedButtonFoundRow())
        MobicallAccessibilityService.openAccessibilityServicePhoneSettings(this);
      else
        WelcomeController.skipStep(this);
    });
  }

  private boolean showNoRedButtonFoundRow()
  {
    // A single failing check is enough to show the row.
    return !MobicallAccessibilityService.isAccessibilityServiceEnabledInSettings(this) || !MobicallAccessibilityService.isPhoneWithAccessibilityReadableEmergencyButton();
  }
}
