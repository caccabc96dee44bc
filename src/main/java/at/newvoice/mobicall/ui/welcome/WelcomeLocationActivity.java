/*
 * Shows the location-permission step of the welcome flow in a full-screen window that keeps the
 * screen on. The grant button asks the permissions owner to request location permission. Skip lets
 * WelcomeController finish this activity and start the next step still needed. Each resume asks
 * the controller whether location permission is now granted and, if so, moves to the next step.
 */
package at.newvoice.mobicall.ui.welcome;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;

public class WelcomeLocationActivity extends FragmentActivity
{
  @Override
  protected void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    setContentView(R.layout.welcome_location_permission_activity);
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
  }

  private void connectToViews()
  {
    findViewById(R.id.welcome_grant_permission_btn).setOnClickListener(v -> requestBackgroundLocationPermission());

    findViewById(R.id.welcome_skip_permission_btn).setOnClickListener(v -> WelcomeController.skipStep(WelcomeLocationActivity.this));
  }

  private void requestBackgroundLocationPermission()
  {
    // The activity is passed so the request can be started from it.
    NApplication.CONTEXT.getPermissionsOwner().requestLocationPermission(WelcomeLocationActivity.this);
  }
}
