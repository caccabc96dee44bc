/*
 * Shows a full-screen welcome step that asks the user to allow push notifications, and keeps the
 * screen on while it is visible. The grant button passes the request to the application's
 * permission owner. The skip button tells WelcomeController to move past this step. Each resume
 * reports back to WelcomeController so it can react to the current state.
 */
package at.newvoice.mobicall.ui.welcome;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;

public class WelcomePushPermissionActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.welcome_push_permission_activity);
        // Must run after setContentView, because the buttons are looked up in the inflated layout.
        connectToViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        WelcomeController.onWelcomeActivityResumed(this);
    }

    private void connectToViews() {
        findViewById(R.id.welcome_grant_permission_btn)
                .setOnClickListener((view) -> requestPushNotificationPermission());
        findViewById(R.id.welcome_skip_permission_btn)
                .setOnClickListener((view) -> WelcomeController.skipStep(this));
    }

    private void requestPushNotificationPermission() {
        NApplication.CONTEXT.getPermissionsOwner().requestNotificationPermission(this);
    }
}
