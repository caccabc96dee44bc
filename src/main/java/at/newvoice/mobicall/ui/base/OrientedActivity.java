/*
 * Base activity that reapplies the app-wide screen orientation at each lifecycle start, tints the
 * status bar, localizes its context and tracks whether it is paused. It also handles runtime
 * permissions in two ways. checkAndRequestPermission and requestPermission ask for one permission
 * at a time, optionally behind an explanation dialog. addPermission queues permissions, result
 * codes and explanations in lists held by Utils, and requestPermissionList then asks for all of
 * them in one system request. onRequestPermissionsResult splits that combined reply back into
 * single-permission calls using the queued codes and then empties the lists.
 */
package at.newvoice.mobicall.ui.base;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.dialogs.ADialog;

import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.util.Utils;
import ch.newvoice.mobicall.wrapper.nvContextWrapper;

import java.util.Locale;

/**
 * This Activity only serves to save a little space & repeated code. It applies the application's screen orientation
 * and handles permission requests. <br>
 * Other Activities can simply extend this class instead of Activity, if necessary
 *
 */
public abstract class OrientedActivity extends FragmentActivity {

    public static final int  REQUEST_CODE_ACCESS_STORAGE            = 123;
    protected static final int REQUEST_CODE_PHONE_STATE              = 124;
    public static final int  REQUEST_CODE_CAMERA                    = 126;
    public static final int  REQUEST_CODE_LOCATION                  = 128;
    protected static final int  REQUEST_CODE_OVERLAY                = 130;
    private static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS  = 122;

    /**
     * Set true in onPause and false in onCreate, onStart and onResume, so it reads true only while
     * the activity is paused or stopped.
     */
    private boolean m_bInBackground;
    /**
     * Reset to false on every pause, so a subclass that sets it must set it again before each
     * pause it applies to.
     */
    protected boolean m_bDonotSendBackground = false;

    /**
     * One dialog per activity, reused by every permission prompt. showMessageOKCancel reconfigures
     * it each time, and dismissPermissionDialog closes it.
     */
    private ADialog mPermissionsDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Orientation is requested before super.onCreate and again in onStart and onResume, so a
        // change to NApplication.orientation is picked up whenever the activity returns.
        setOrientation();
        super.onCreate(savedInstanceState);
        m_bInBackground = false;

        mPermissionsDialog = new ADialog(this);

        // status bar color
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(ContextCompat.getColor(this,R.color.Mobi_Header_StatusBar));
    }

    @Override
    protected void onStart() {
        setOrientation();
        super.onStart();
        m_bInBackground = false;
    }

    @Override
    protected void onResume() {
        setOrientation();
        super.onResume();
        m_bInBackground = false;
        L.v(this + " resumed");
    }

    @Override
    protected void onPause() {
        m_bInBackground = true;
        super.onPause();
        m_bDonotSendBackground = false;
        L.v(this + " paused");
    }

    private void setOrientation() {
        // Only API 26 exactly is skipped. Every other level applies the orientation.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            return;
        }
        int orientation = ((NApplication) getApplication()).orientation;
        L.d("Setting screen orientation " + orientation + "(" + this + ")");
        setRequestedOrientation(orientation);
    }

    public boolean isInBackground() {
        return m_bInBackground;
    }

    // =============================================================================================
    // =============================================================================================
    // === PERMISSION ==============================================================================
    // =============================================================================================
    // =============================================================================================


    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        mPermissionsDialog.setTitle(getString(R.string.permission_not_granted));
        mPermissionsDialog.setMessage(message);
        mPermissionsDialog.setType(ADialog.Type.question);
        mPermissionsDialog.setButton(getResources().getString(R.string.detail_response_dialog_btn), v -> {
            // The listener receives the shared dialog and which = 0. The dialog is dismissed after
            // the listener runs, so a listener that reopens it would be closed again.
            okListener.onClick(mPermissionsDialog, 0);
            mPermissionsDialog.dismiss();
        });
        mPermissionsDialog.setButton2(getResources().getString(R.string.dialog_remark_alert_btn_cancel), v -> {
            mPermissionsDialog.dismiss();
        });
        mPermissionsDialog.show();
    }

    public void checkAndRequestPermission(String permission, int permission_description, final int id) {
        if (!Utils.appHasPermission(this, permission)) {

            // When the system reports no rationale is needed, the app shows its own explanation
            // and asks only after OK. When a rationale is due, the system request goes out
            // directly.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showMessageOKCancel(getString(permission_description),
                        (dialog, which) -> {
                            // request the permission
                            L.i("Requesting permission " + permission);
                            ActivityCompat.requestPermissions(OrientedActivity.this, new String[]{permission}, id);
                        });
            } else {
                ActivityCompat.requestPermissions(OrientedActivity.this, new String[]{permission}, id);
            }

        }
    }


    /**
     * Always shows the explanation dialog first, whatever the current grant state, and requests
     * only if the user confirms.
     */
    public void requestPermission(String permission, int permission_description, final int id) {
        showMessageOKCancel(getString(permission_description),
                (dialog, which) -> {
                    // request the permission
                    ActivityCompat.requestPermissions(OrientedActivity.this, new String[]{permission}, id);
                });
    }

    /**
     * Queues a permission in the shared Utils lists for requestPermissionList. The result handler
     * pairs the i-th permission with the i-th code. The lists stay aligned because each newly
     * queued permission adds its code, even when that code is already queued.
     */
    protected void addPermission(String permission, int description, int code){
        if (!Utils.appHasPermission(this, permission)){
            if (!Utils.doesPermissionExistOnList(permission)) {
                Utils.getPermissionsList().add(permission);
                Utils.getPermissionsCodes().add(code);
            }

            // The explanation is collected only when no system rationale is due.
            // requestPermissionList shows the dialog only if at least one explanation was
            // collected.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                Utils.getPermissionsNeeded().add(getString(description));
        }
    }

    // First check if permissions are existing, then add the permission, permission explanation etc to arrays and lists
    // When this is done call this method to request those permissions all at once.
    protected boolean requestPermissionList() {
        // Returns true only when the explanation dialog is shown. It returns false both when
        // nothing is queued and when the request is sent straight away.
        if (Utils.getPermissionsList().size() < 1) return false;
        if (Utils.getPermissionsNeeded().size() > 0) {

            StringBuilder message = new StringBuilder();
            message.append(getString(R.string.permission_needed));
            // Need Rationale

            for(int i = 0; i< Utils.getPermissionsNeeded().size();i++){
                // Each explanation becomes its own paragraph after the heading. For example, two
                // queued texts A and B give "heading\n\n-A\n\n-B".
                message.append("\n\n-").append(Utils.getPermissionsNeeded().get(i));
            }

            showMessageOKCancel(message.toString(),
                    (dialog, which) -> ActivityCompat.requestPermissions(OrientedActivity.this, Utils.getPermissionsList().toArray(new String[0]),
                            REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS));
            return true;

        }
        ActivityCompat.requestPermissions(this, Utils.getPermissionsList().toArray(new String[0]),
                REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
        return false;
    }

    protected void dismissPermissionDialog(){
        if(mPermissionsDialog != null && mPermissionsDialog.isShowing())
            mPermissionsDialog.dismiss();
    }

    @Override
    public void onRequestPermissionsResult(int resultCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (resultCode){
            // The combined reply is re-dispatched one permission at a time with the queued code at
            // the same index. For example, queued [CAMERA, LOCATION] with codes [126, 128] becomes
            // two calls, with 126 and 128, which subclasses handle as if requested singly.
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:
                for(int i=0;i<permissions.length;i++)
                    onRequestPermissionsResult(Utils.getPermissionsCodes().get(i), new String[]{permissions[i]}, new int[]{grantResults[i]});
                // The shared lists are emptied only after a combined reply arrives, so permissions
                // queued before then stay pending.
                Utils.getPermissionsList().clear();
                Utils.getPermissionsCodes().clear();
                Utils.getPermissionsNeeded().clear();
                break;
            case REQUEST_CODE_OVERLAY:
                // If overlay drawing is still not allowed, the system overlay settings screen for
                // this package is opened.
                if(!Settings.canDrawOverlays(this)){
                    startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 0);
                }
                break;
            default:
                super.onRequestPermissionsResult(resultCode, permissions, grantResults);
        }
    }

    /**
     * Counts the queued permissions, not the grant state. The count drops to 0 after a combined
     * reply clears the list.
     */
    public int getNotGrantedPermissionsNumber(){
        if (Utils.getPermissionsList() != null)
            return Utils.getPermissionsList().size();
        return 0;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped with a Locale built from nvContextWrapper.getLanguage()
        // before anything else runs, so resources resolve in that language.
        Locale current = new Locale(nvContextWrapper.getLanguage());
        super.attachBaseContext(nvContextWrapper.wrap(base, current));
    }

}
