/*
 * Base activity that applies the application's orientation at create, start and resume, and tracks
 * whether it is paused. It also colours the status bar and wraps the base context in the language
 * given by nvContextWrapper. Its permission helpers share one reusable ADialog. Single requests go
 * through checkAndRequestPermission or requestPermission. In the batch flow, addPermission queues
 * permissions, codes and messages in shared lists in Utils, and requestPermissionList asks for
 * them under one request code. onRequestPermissionsResult then splits the answer back into
 * per-permission calls and empties the lists.
 */
package at.newvoice.mobicall;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import at.newvoice.mobicall.dialogs.ADialog;

import ch.newvoice.mobicall.util.Utils;
import ch.newvoice.mobicall.wrapper.nvContextWrapper;

import java.util.Locale;

public abstract class OrientedActivity extends FragmentActivity {

	/**
	 * Protected so subclasses can set it; this class never reads it.
	 */
	protected boolean m_bDonotSendBackground = false;
	/**
	 * True from onPause until the next onStart or onResume; read through isInBackground.
	 */
	private boolean m_bInBackground;
	/**
	 * Code used only for the batch request, whose answer is split back into the per-permission
	 * codes queued by addPermission. The other codes are used by subclasses and for those queued
	 * entries.
	 */
	private static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 122;
	public static final int REQUEST_CODE_ACCES_STORAGE = 123;
	protected static final int REQUEST_CODE_PHONE_STATE = 124;
	public static final int REQUEST_CODE_CAMERA = 126;
	protected static final int REQUEST_CODE_CONTACTS = 127;
	public static final int REQUEST_CODE_LOCATION = 128;
	protected static final int REQUEST_CODE_MICROPHONE = 129;
	protected static final int REQUEST_CODE_OVERLAY = 130;

	private ADialog mPermissionsDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Applied before super.onCreate, and again at start and resume, so a change to the
		// application's orientation field is picked up whenever the activity returns.
		setRequestedOrientation(((NApplication)getApplication()).orientation);
		super.onCreate(savedInstanceState);
		m_bInBackground = false;

		// One dialog per activity, reused by every permission prompt; dismissPermissionDialog
		// closes it.
		mPermissionsDialog = new ADialog(this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();

			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			// Translucent status is cleared so the solid colour below is drawn; subclasses may set
			// another colour after super.onCreate.
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

			window.setStatusBarColor(ContextCompat.getColor(this, R.color.Mobi_Header_StatusBar));
		}
	}

	@Override
	protected void onStart() {
		setRequestedOrientation(((NApplication)getApplication()).orientation);
		super.onStart();
		m_bInBackground = false;
	}
	
	@Override
	protected void onResume() {
		setRequestedOrientation(((NApplication)getApplication()).orientation);
		super.onResume();
		m_bInBackground = false;
	}
	
	@Override
	protected void onPause() {
		// Marked as background before super.onPause runs. The application's ForegroundChecker sees
		// the pause itself; m_bDonotSendBackground lasts until the next pause.
		m_bInBackground = true;
		super.onPause();
		m_bDonotSendBackground = false;
	}

    public boolean isInBackground() {
        return m_bInBackground;
    }

    /**
     * The first button runs okListener with which set to 0, then dismisses. The second button only
     * dismisses, so cancelling makes no request.
     */
    private void showMessageOKCancel(String message, final DialogInterface.OnClickListener okListener) {
        mPermissionsDialog.setTitle(getString(R.string.permission_not_granted));
        mPermissionsDialog.setMessage(message);

        mPermissionsDialog.setType(ADialog.Type.question);
        mPermissionsDialog.setButton(getResources().getString(R.string.detail_response_dialog_btn), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                okListener.onClick(mPermissionsDialog, 0);
                mPermissionsDialog.dismiss();
            }
        });
        mPermissionsDialog.setButton2(getResources().getString(R.string.dialog_remark_alert_btn_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPermissionsDialog.dismiss();
            }
        });

        mPermissionsDialog.show();
    }

    public void checkAndRequestPermission(final String permission, int messageResId, final int requestCode) {
        // Does nothing when the permission is already held. When Android says a rationale is due,
        // the system request is made at once; otherwise the message dialog comes first and the
        // request follows OK.
        if (!Utils.appHasPermission(this, permission)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                ActivityCompat.requestPermissions(this, new String[] {permission}, requestCode);
            } else {
                String message = getString(messageResId);
                showMessageOKCancel(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                				ActivityCompat.requestPermissions(OrientedActivity.this, new String[] {permission}, requestCode);
							}});
            }
        }
    }

    /**
     * Shows the dialog even if the permission is already granted; the request is made only on OK.
     */
    public void requestPermission(final String permission, int messageResId, final int requestCode) {
        String message = getString(messageResId);
        showMessageOKCancel(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(OrientedActivity.this, new String[] {permission}, requestCode);
                    }
                });
    }

    /**
     * Adds a permission once to the shared lists in Utils, with its code at the same index even
     * when that code is already queued. A message is collected only when no rationale is due, and
     * requestPermissionList shows those messages.
     */
    protected void addPermission(String permission, int messageResId, int permissionCode) {
		if (!Utils.appHasPermission(this, permission)) {
			if (!Utils.doesPermissionExistOnList(permission)) {
				Utils.getPermissionsList().add(permission);
				Utils.getPermissionsCodes().add(permissionCode);
			}

			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				Utils.getPermissionsNeeded().add(getString(messageResId));
			}
		}
	}

	protected void requestPermissionList() {
		// An empty queue does nothing. Collected messages are joined one per line under the
		// permission_needed heading, and OK in the dialog sends the whole queue. With no messages,
		// the request is sent directly.
		if (Utils.getPermissionsList().size() > 0) {
			if (Utils.getPermissionsNeeded().size() > 0) {
				// Need Rationale
				StringBuilder message = new StringBuilder();
				message.append(getString(R.string.permission_needed));

				for (int i = 0; i < Utils.getPermissionsNeeded().size(); i++) {
					message.append("\n");
					message.append(Utils.getPermissionsNeeded().get(i));
				}

				showMessageOKCancel(message.toString(),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The list is copied to an array only when OK is pressed, so the
								// queue must still be filled at that moment.
								ActivityCompat.requestPermissions(OrientedActivity.this,
										Utils.getPermissionsList().toArray(new String[Utils.getPermissionsList().size()]),
										REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
							}
						});
			} else {
				ActivityCompat.requestPermissions(OrientedActivity.this, Utils.getPermissionsList().toArray(new String[Utils.getPermissionsList().size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
			}
		}
	}

	protected void dismissPermissionDialog() {
		if (mPermissionsDialog != null && mPermissionsDialog.isShowing()) {
			mPermissionsDialog.dismiss();
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_OVERLAY:
				// Overlay access is granted in system settings, so when it is still missing the
				// settings screen for this package is opened.
				if (!Settings.canDrawOverlays(this)) {
					// You don't have permission
					Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
					startActivityForResult(intent, 0);
				}
				break;
			case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:
				// Each answer is passed on with the code at the same index of the queued codes,
				// which relies on results coming back in queue order. For example, a queue of
				// CAMERA and LOCATION with codes 126 and 128 yields one call with 126 and one with
				// 128, which subclasses handle in their own override.
				for (int i = 0; i < permissions.length; i++) {
					onRequestPermissionsResult(Utils.getPermissionsCodes().get(i), new String[] {permissions[i]}, new int[] {grantResults[i]});
				}

				// The lists are emptied only after the loop above, which reads the codes list.
				Utils.getPermissionsList().clear();
				Utils.getPermissionsCodes().clear();
				Utils.getPermissionsNeeded().clear();

				break;
			default:
				// Other codes go to FragmentActivity; so do passed-on single-permission codes that
				// no subclass handles.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Counts queued permissions; the count drops to 0 once a batch result has been handled.
	 */
	public int getNotGrantedPermissionsNumber() {
		if (Utils.getPermissionsList() != null) {
			return Utils.getPermissionsList().size();
		} else {
			return 0;
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		// Runs before onCreate, so the whole activity uses a context whose locale comes from
		// nvContextWrapper.getLanguage.
		super.attachBaseContext(nvContextWrapper.wrap(base, new Locale(nvContextWrapper.getLanguage())));
	}
}
