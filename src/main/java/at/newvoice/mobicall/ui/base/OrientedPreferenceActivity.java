/*
 * Base PreferenceActivity that paints the window white and reapplies the app-wide screen
 * orientation whenever the activity is created, started or resumed. Its base context is wrapped
 * with the app language. Single permission requests can go through an explanation dialog. A
 * combined permission reply is split into single-permission calls using codes from this instance's
 * own list, not the lists held by Utils.
 */
package at.newvoice.mobicall.ui.base;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.dialogs.ADialog;

import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.util.Utils;
import ch.newvoice.mobicall.wrapper.nvContextWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This Activity only serves to save a little space & repeated code. It applies the application's screen orientation. <br>
 * Other PreferenceActivities can simply extend this class instead of PreferenceActivity, if necessary
 *
 */
public abstract class OrientedPreferenceActivity extends PreferenceActivity {

    /**
     * These lists belong to this instance. A combined reply reads the code at each index from
     * permissionCode, and both lists are cleared afterwards.
     */
    private final List<String> permissionsNeeded = new ArrayList<>();
    private final List<Integer> permissionCode = new ArrayList<>();

    private static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 122;
    /**
     * Has the same value, 128, as OrientedActivity.REQUEST_CODE_LOCATION, so location results are
     * handled under one code in both base classes.
     */
    protected static final int REQUEST_CODE_LOCATION = 128;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The decor background is set before super.onCreate, so the window is white from its first
        // frame.
        getWindow().getDecorView().setBackgroundColor(Color.WHITE);
        setOrientation();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        setOrientation();
        super.onStart();
    }

    @Override
    protected void onResume() {
        setOrientation();
        super.onResume();
    }

    private void setOrientation(){
        // Only API 26 exactly is skipped. Other levels request NApplication.orientation.
        if(android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.O) {
            return;
        }
        int orientation = ((NApplication) getApplication()).orientation;
        L.d("Setting screen orientation "+orientation+"(" + this + ")");
        setRequestedOrientation(orientation);
    }

    // =============================================================================================
    // =============================================================================================
    // === PERMISSION ==============================================================================
    // =============================================================================================
    // =============================================================================================


    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        // A new dialog is built for each prompt. The OK button calls the listener with which = 0
        // and then dismisses, and the second button only dismisses.
        ADialog dialog = new ADialog(this);
        dialog.setTitle(getString(R.string.permission_not_granted));
        dialog.setMessage(message);
        dialog.setType(ADialog.Type.question);
        dialog.setButton(getResources().getString(R.string.detail_response_dialog_btn), v -> {
            okListener.onClick(dialog, 0);
            dialog.dismiss();
        });
        dialog.setButton2(getResources().getString(R.string.dialog_remark_alert_btn_cancel), v -> {
            dialog.dismiss();
        });
        dialog.show();
    }

    public void checkAndRequestPermission(String permission, int permission_description, final int id) {
        if (!Utils.appHasPermission(this, permission)) {

            // Shows the app's explanation first when the system reports no rationale is due.
            // Otherwise it requests directly.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showMessageOKCancel(getString(permission_description),
                        (dialog, which) -> {
                            // request the permission
                            ActivityCompat.requestPermissions(OrientedPreferenceActivity.this, new String[]{permission}, id);
                        });
            } else {
                ActivityCompat.requestPermissions(OrientedPreferenceActivity.this, new String[]{permission}, id);
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int resultCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (resultCode == REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS) {
            // The i-th permission in the reply is paired with the i-th entry in permissionCode, so
            // result order must match the order in which the codes were added.
            for (int i = 0; i < permissions.length; i++)
                onRequestPermissionsResult(permissionCode.get(i), new String[]{permissions[i]}, new int[]{grantResults[i]});
            permissionCode.clear();
            permissionsNeeded.clear();
        }else{
            super.onRequestPermissionsResult(resultCode, permissions, grantResults);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the stored app language, so preference screens resolve
        // strings in that locale.
        Locale current = new Locale(nvContextWrapper.getLanguage());
        super.attachBaseContext(nvContextWrapper.wrap(base, current));
    }

}
