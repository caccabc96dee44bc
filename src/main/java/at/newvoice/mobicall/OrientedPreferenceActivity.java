/*
 * Base preference screen that gives every subclass the application-wide orientation and language,
 * and wraps runtime permission requests in an explanatory dialog. A single permission goes through
 * checkAndRequestPermission with its own request code. Several are queued with addPermission and
 * sent together by requestPermissionList under one private code. When that batched result arrives,
 * onRequestPermissionsResult splits it up and calls itself once per permission with the code each
 * was queued with, so subclasses get per-permission callbacks either way.
 */
package at.newvoice.mobicall;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import at.newvoice.mobicall.dialogs.ADialog;

import ch.newvoice.mobicall.util.Utils;
import ch.newvoice.mobicall.wrapper.nvContextWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class OrientedPreferenceActivity extends PreferenceActivity {

    public static final int REQUEST_CODE_ACCES_STORAGE = 123;
    /**
     * This is the only code used for batched requests; results under it are redispatched with the
     * callers' own codes.
     */
    private static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 122;
    protected static final int REQUEST_CODE_PHONE_STATE = 124;
    public static final int REQUEST_CODE_CAMERA = 126;
    protected static final int REQUEST_CODE_CONTACTS = 127;
    protected static final int REQUEST_CODE_LOCATION = 128;
    protected static final int REQUEST_CODE_MICROPHONE = 129;

    /**
     * These are parallel queues. Index i of permissionsList and permissionCode belongs to the same
     * permission, while permissionsNeeded holds only the message texts of entries that take the
     * dialog path. Nothing removes duplicates, so queuing a permission twice requests it twice.
     * All three are cleared only when a batched result arrives.
     */
    private List<String> permissionsList = new ArrayList<>();
    private List<String> permissionsNeeded = new ArrayList<>();
    private List<Integer> permissionCode = new ArrayList<>();

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().getDecorView().setBackgroundColor(Color.WHITE);

        // open activity with default orientation
        setRequestedOrientation(((NApplication) getApplication()).orientation);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        // Orientation is reapplied on start and resume, not only in onCreate, so a change to the
        // application's shared value takes effect when this screen comes back to the front.
        setRequestedOrientation(((NApplication) getApplication()).orientation);
        super.onStart();
    }

    @Override
    protected void onResume() {
        setRequestedOrientation(((NApplication) getApplication()).orientation);
        super.onResume();
    }

    /**
     * The first button calls okListener with the dialog and 0, then dismisses. The second only
     * dismisses, so cancelling makes no request.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        final ADialog dialog = new ADialog(this);
        dialog.setTitle(getString(R.string.permission_not_granted));
        dialog.setMessage(message);
        dialog.setType(ADialog.Type.question);
        dialog.setButton(getResources().getString(R.string.detail_response_dialog_btn),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        okListener.onClick(dialog, 0);
                        dialog.dismiss();
                    }
                });
        dialog.setButton2(getResources().getString(R.string.dialog_remark_alert_btn_cancel),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    /**
     * Returns at once if the permission is already held. When the platform reports that no
     * rationale should be shown, the message is shown first and only its OK button makes the
     * request; otherwise the request is made directly.
     */
    public void checkAndRequestPermission(final String permission, int message, final int code) {
        if (Utils.appHasPermission(this, permission))
            return;
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            showMessageOKCancel(getString(message),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(OrientedPreferenceActivity.this, new String[]{permission},
                                    code);

                        }
                    });
            return;
        }
        ActivityCompat.requestPermissions(this, new String[]{permission}, code);
    }

    /**
     * Held permissions are skipped. The message is kept only for permissions on the dialog path,
     * using the same test as checkAndRequestPermission.
     */
    protected void addPermission(String permission, int message, final int code) {
        if (Utils.appHasPermission(this, permission))
            return;
        permissionsList.add(permission);
        permissionCode.add(code);
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            permissionsNeeded.add(getString(message));
        }
    }

    protected void requestPermissionList() {
        // An empty queue means no request. If any entry needs the dialog, one message lists the
        // permission_needed header and then each needed text on its own line, for example three
        // lines for two such permissions. OK then sends the whole queue.
        if (permissionsList.size() <= 0) return;
        if (permissionsNeeded.size() > 0) {
            // Need Rationale
            StringBuilder message = new StringBuilder();
            message.append(getString(R.string.permission_needed));
            for (int i = 0; i < permissionsNeeded.size(); i++) {
                message.append("\n");
                message.append(permissionsNeeded.get(i));
            }
            showMessageOKCancel(message.toString(),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(OrientedPreferenceActivity.this, permissionsList.toArray(new String[permissionsList.size()]),
                                    REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                        }
                    });
            return;
        }
        ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[permissionsList.size()]),
                REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
    }

    @SuppressLint("NewApi")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode != REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Each entry goes back through this overridable method with its queued code, so a subclass
        // override receives it. Index i relies on the result keeping the order of permissionsList.
        // An empty result skips the loop but still clears the queues.
        for (int i = 0; i < permissions.length; i++) {
            onRequestPermissionsResult(permissionCode.get(i), new String[]{permissions[i]}, new int[]{grantResults[i]});
        }
        permissionCode.clear();
        permissionsList.clear();
        permissionsNeeded.clear();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Resources of this screen resolve in the locale built from
        // nvContextWrapper.getLanguage().
        super.attachBaseContext(nvContextWrapper.wrap(base, new Locale(nvContextWrapper.getLanguage())));
    }
}
