/*
 * Shows an alarm popup over other windows and the lock screen for the device's active unread
 * alarms, and sends the user's accept or reject answer for one focused alarm. init reads the
 * focused notification ID from the launching intent. update then fetches the alarms from the
 * records owner and sorts them. It re-resolves the focus, fills the detail views, rebuilds the
 * optional alarm list and resizes the window. While started, the activity listens to the records
 * owner, so record changes and new records rerun update. Screen-off, back, reject and an empty
 * alarm list finish the activity, as does accept unless the entered ID is wrong.
 */
package at.newvoice.mobicall.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.adapter.MultiAlarmAdapter;
import at.newvoice.mobicall.data.records.IRecordsListener;
import at.newvoice.mobicall.data.records.RecordsOwner;
import at.newvoice.mobicall.dialogs.ADialog;
import at.newvoice.mobicall.records.MSGRecord;
import at.newvoice.mobicall.ui.base.OrientedActivity;
import at.newvoice.mobicall.ui.details.DetailActivity;

import ch.newvoice.mobicall.log.L;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * Popup shown on top of other windows when alarms are active. It shows the focused alarm, optionally a list of all
 * active unread alarms, and lets the user accept or reject the focused alarm.
 */
public class PopUpActivity extends OrientedActivity implements IRecordsListener {
	
	private static final String TAG = "MCALL";

	/**
	 * Static, so one value is shared by all instances: onCreate sets it and onDestroy clears it.
	 */
	public static boolean isPopUpActivityShowing = false;
	
	private Button m_okButton, m_noButton;
	private EditText m_userID;
	private TextView m_date,
					 m_msg,
					 m_title,
					 m_activityTitle,
					 m_escalation,
					 m_tvServerName;
	private LinearLayout m_mainContainer;
	private MultiAlarmAdapter mMultiAlarmAdapter;
	private ListView mMultipleAlarmsLv;
	/** The notification ID to uniquely identify the record of the alarm that is focused. */
	private int focusedNotificationId;
	
	/**
	 * Reads the user setting that allows the multi-alarm list; when the key has never been stored
	 * the list is allowed. The same setting decides in onNewRecord whether a new alarm refocuses
	 * the popup or closes it.
	 */
	public static boolean canShowList() {
		return NApplication.getApplicationSharedPreferences().getBoolean("cbShowMultipleAlarmList", true);
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isPopUpActivityShowing = true;
		
		// Disable window title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setTitle(getString(R.string.app_title)); 
        // The receiver lets the popup close itself once the screen turns off; it stays registered
        // until onDestroy unregisters it.
        final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(receiver, filter);

		setContentView(R.layout.message_dialog);
		
		// Keep the screen on while the popup is shown
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Below API 26 the window type is set to TYPE_TOAST, a system overlay type; from API 26 on
        // the default type is kept.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
        }

		// Order matters: views must be bound before init, because init may call update, which
		// writes to them. setPopUpScreenSize runs last so it sees the list visibility chosen by
		// update.
		connectViews();
		init();		
		setPopUpScreenSize();
    }
	
	private void connectViews() {
		// views
		m_tvServerName = findViewById(R.id.popup_new_message_servername);
		mMultipleAlarmsLv = findViewById(R.id.listview_multiple_alarms);
		m_mainContainer = findViewById(R.id.message_dialog_layout);
		m_userID = findViewById(R.id.popup_et_id);
		m_msg = findViewById(R.id.popup_message);
		m_date = findViewById(R.id.popup_new_message_date);
		m_title = findViewById(R.id.popup_title);
		m_activityTitle = findViewById(R.id.popup_new_message);
		m_escalation = findViewById(R.id.txtEscalation);
		m_okButton = findViewById(R.id.popup_btn_accept);
		m_okButton.setOnClickListener(v -> onOkButtonTapped());

		m_noButton = findViewById(R.id.popup_btn_reject);
		m_noButton.setOnClickListener(v -> onNoButtonTapped());

		// Positions refer to the list as getAlarmsToShow sorts it at click time, and the size
		// check drops clicks past its end. A valid click moves the focus by notification ID, not
		// by position, and redraws.
		mMultipleAlarmsLv.setOnItemClickListener((parent, view, position, id) -> {
			Vector<MSGRecord> currentList = getAlarmsToShow();
			if (position >= currentList.size()) {
				L.w("Illegal position clicked " + position + ". Missed a data update? Lifecycle issues?");
				return;
			}
			focusedNotificationId = currentList.get(position).getNotificationID();
			update();
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (canShowList()) {
			mMultiAlarmAdapter = null;
		}

		isPopUpActivityShowing = false;

        try {
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // Receiver was not registered
        }
	}

	@Override
	public void onBackPressed() {
		L.h("Dismissed PopUp with back for record " + getFocusedRecord(getAlarmsToShow()));

		// Back means someone has seen the alarm. Acknowledge all alarms.
		NApplication.CONTEXT.getRecordsOwner().acknowledgeAllAlarms();

		// Do not send any response here.
		finish();
	}

	@Override
	protected void onStart() {
		// The listener is added here and removed in onStop, so onRecordsChanged and onNewRecord
		// reach the popup only while it is started.
		NApplication.CONTEXT.getRecordsOwner().addListener(this);
		super.onStart();
	}

	@Override
	protected void onStop() {
		NApplication.CONTEXT.getRecordsOwner().removeListener(this);
		super.onStop();
	}

	/**
	 * Resolves the stored notification ID against the given list each time, so the focus follows
	 * the alarm when the sort order changes. Returns null when that ID is not in the list, e.g.
	 * when the focused alarm has dropped out of the active unread alarms.
	 */
	private MSGRecord getFocusedRecord(final Vector<MSGRecord> records) {
		int focusedAlarmIndex = getAlarmIndexForNotificationId(records, focusedNotificationId);
		return (focusedAlarmIndex >= 0 && focusedAlarmIndex < records.size())
				? records.get(focusedAlarmIndex)
				: null;
	}

	@Override
	public void onRecordsChanged() {
		update();
	}

	@Override
	public void onNewRecord(MSGRecord record) {
		// Without the list, a new alarm just closes this screen. With the list, the new alarm gets the focus.
		if (!canShowList()) {
            finish();
			return;
        }
		// Turns the screen on for the already open window before the new alarm takes the focus.
		bringToForeground();
		focusedNotificationId = record.getNotificationID();
		update();
	}

	/**
	 * updateContent runs first because it may move the focus to another alarm. updateList then
	 * highlights the index of that new focus, and setPopUpScreenSize reads the list visibility
	 * that updateList has just set.
	 */
	private void update() {
		Vector<MSGRecord> unreadAlarmsToShow = getAlarmsToShow();
		if (unreadAlarmsToShow.isEmpty()) {
			// No active unread alarms left: close this popup.
			L.w("Finish PopUpActivity because we have no active alarms to show!");
			finish();
			return;
		}

		updateContent(unreadAlarmsToShow);
		updateList(unreadAlarmsToShow);
		setPopUpScreenSize();
	}

	/**
	 * Builds a new adapter on every update rather than changing the old one, passing the focused
	 * position so the adapter can mark it. The list shows only when the setting allows it and
	 * there are at least two alarms; a single alarm is already shown in the detail views.
	 */
	private void updateList(final Vector<MSGRecord> unreadAlarmsToShow) {
		int focusedAlarmIndex = getAlarmIndexForNotificationId(unreadAlarmsToShow, focusedNotificationId);
		mMultiAlarmAdapter = new MultiAlarmAdapter(getApplicationContext(), unreadAlarmsToShow, focusedAlarmIndex);
		mMultipleAlarmsLv.setAdapter(mMultiAlarmAdapter);

		boolean shouldShowListView = canShowList() && unreadAlarmsToShow.size() > 1;
		mMultipleAlarmsLv.setVisibility(shouldShowListView ? View.VISIBLE : View.GONE);
	}

	private void updateContent(final Vector<MSGRecord> unreadAlarmsToShow) {
		// The focus is lost when the focused alarm has left the active unread list; the new focus
		// is the last element of the sorted list.
		if (getAlarmIndexForNotificationId(unreadAlarmsToShow, focusedNotificationId) < 0) {
			L.i("Previously shown alarm is no longer in the last. Find new focus");
			focusedNotificationId = findNewFocusIndex(unreadAlarmsToShow);
		}

		MSGRecord focusedRecord = getFocusedRecord(unreadAlarmsToShow);
		if (focusedRecord == null) {
			L.e("Not updating content: No record left to show");
			return;
		}

		m_escalation.setVisibility(focusedRecord.isEscalation() ? View.VISIBLE : View.GONE);
		m_tvServerName.setText(focusedRecord.getServerName());

		// Prio
		if (!(focusedRecord.getPrio() < 0) && !(focusedRecord.getPrio() > 9)) {
			int[] prioColors = getResources().getIntArray(R.array.priorityColorArray);
			TextView splitLine = findViewById(R.id.popup_splitline);
			GradientDrawable sd = (GradientDrawable) splitLine.getBackground();
			sd.setColor(prioColors[focusedRecord.getPrio()]);
		}

		updateTheming(focusedRecord);
		updateTitleAndMessage(focusedRecord);
		updateIcon(focusedRecord);
		updateButtons(focusedRecord);
	}

	private void updateButtons(final MSGRecord focusedRecord) {
		// Labels carried by the record are used when present; a null or empty label falls back to
		// the default string.
		if (!TextUtils.isEmpty(focusedRecord.getMenuAccept())) {
			m_okButton.setText(focusedRecord.getMenuAccept());
		} else {
			m_okButton.setText(R.string.popup_btn_accept);
		}
		if (!TextUtils.isEmpty(focusedRecord.getMenuCancel())) {
			m_noButton.setText(focusedRecord.getMenuCancel());
		} else {
			m_noButton.setText(R.string.popup_btn_reject);
		}

		// checks for user preference set in settings for hiding "NO" button
		SharedPreferences sp = NApplication.getApplicationSharedPreferences();
		// The setting is reread on every update, so a change applies at the next redraw.
		boolean hideButton = sp.getBoolean("hideAlarmPopUpRejectButton", false);
		m_noButton.setVisibility(hideButton ? View.GONE : View.VISIBLE);
	}

	/**
	 * Types other than 1, 2 and 3 leave both the title text and the icon as they were.
	 */
	private void updateIcon(final MSGRecord focusedRecord) {
		ImageView icon = findViewById(R.id.message_icon);
		// Record types: 3 = task, 1 = alarm, 2 = message
		if(focusedRecord.getType() == 3) {
			m_activityTitle.setText(getString(R.string.popup_new_task));
			icon.setBackgroundResource(R.drawable.task);
		} else if(focusedRecord.getType() == 1){
			m_activityTitle.setText(getString(R.string.popup_new_alarm));
			icon.setBackgroundResource(R.drawable.alert);
		} else if(focusedRecord.getType() == 2) {
			icon.setBackgroundResource(R.drawable.alert);
			m_activityTitle.setText(getString(R.string.popup_new_message));
		}
	}

	private void updateTitleAndMessage(final MSGRecord focusedRecord) {
		m_title.setText(focusedRecord.getTitle());
		m_date.setText(focusedRecord.getTime(this));
		// The full message is preferred; the short form is shown only when the full one is null or
		// empty.
		if (!TextUtils.isEmpty(focusedRecord.getMessage())) {
			m_msg.setText(focusedRecord.getMessage());
		} else {
			m_msg.setText(focusedRecord.getMessageShort());
		}
	}

	/**
	 * Returns the notification ID of the last record, not a position. With the sort of
	 * getAlarmsToShow that is the record with the highest priority value, or the latest timestamp
	 * among equal priorities. The value -1 for an empty list matches no record, so
	 * getFocusedRecord then yields null.
	 */
	private static int findNewFocusIndex(Vector<MSGRecord> unreadAlarmsToShow) {
		if (unreadAlarmsToShow.isEmpty()) {
			L.e("Can not pick new focus notification ID: No alarms left to show.");
			return -1;
		}
		// Show last record in the list
		return unreadAlarmsToShow.lastElement().getNotificationID();
	}


	private void updateTheming(final MSGRecord focusedRecord) {
		// No theming is applied.
	}
	
	private void bringToForeground(){
		// Turn the screen on and show above the keyguard
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		// Dismiss a non-secure keyguard
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	}

	/**
	 * The launching intent must carry the focused alarm's notification ID under MSGRESPONSE. A
	 * missing extra, the value -1, or a record that is missing or no longer valid finishes the
	 * activity before anything is drawn.
	 */
	private void init() {
		Intent intent = getIntent();
		if (intent.hasExtra("MSGRESPONSE")) {
			focusedNotificationId = intent.getIntExtra("MSGRESPONSE", -1);

			// safety check
			if (focusedNotificationId == -1) {
				L.e(TAG, "notificationID = -1, finish PopupActivity.");
				finish();
				return;
			}

			MSGRecord record = NApplication.CONTEXT.getRecordByNotificationID(focusedNotificationId);
			if (record == null || !record.isStillValid()) {
				L.e(TAG, "Record was null or already invalid in PopupActivity. Finish activity now.");
				finish();
				return;
			}

			// Three or more earlier failed ID entries show the access-denied dialog, whose button
			// closes the popup; update still fills the views behind it.
			if (record.getConfFailedAuth() >= 3) {
				showAccessDenied();
			}
			update();
		} else {
			L.e(TAG, "Could not get EXTRA_MSG_NOTIFICATION_ID, finish PopupActivity.");
			finish();
		}
	}

	/**
	 * Acknowledges all alarms before answering, then sends a rejection only for the focused alarm
	 * and only if that alarm is still valid; an expired alarm gets a toast instead. Either way the
	 * popup closes.
	 */
	private void onNoButtonTapped() {
		MSGRecord record = getFocusedRecord(getAlarmsToShow());
		if (record == null) {
			L.e("Can not decline: Focused Record not found! BUG! Closing screen as fallback.");
			finish();
			return;
		}

		L.h("Did tap on NO in PopUp for record " + record);

		RecordsOwner recordsOwner = NApplication.CONTEXT.getRecordsOwner();

		// Acknowledge every outstanding alarm.
		recordsOwner.acknowledgeAllAlarms();

		if (record.isStillValid()) {
			recordsOwner.respondWithRejection(focusedNotificationId);
		} else {
			Toast.makeText(NApplication.CONTEXT, R.string.popup_msg_not_valid, Toast.LENGTH_LONG).show();
		}

		// For an escalation, a broadcast limited to this app's own package asks for the escalation
		// records to be refreshed.
		if (record.isEscalation()) {
			Intent intent = new Intent("NV_MESAGE_RECORDS_REFRESH_ESCALATIONS");
			intent.setPackage(NApplication.CONTEXT.getPackageName());
			sendBroadcast(intent);
		}
		L.h("Close the popup because user has rejected the alarm");
		finish();
	}

	/**
	 * Acknowledging all alarms and marking the focused one read both happen before the validity
	 * and ID checks, so they stay in effect even when the answer is refused below.
	 */
	private void onOkButtonTapped() {
		MSGRecord record = getFocusedRecord(getAlarmsToShow());
		if (record == null) {
			L.e("Can not accept: Focused Record not found! BUG! Closing screen as fallback.");
			finish();
			return;
		}

		L.h("Did tap on OK in PopUp for record " + record);

		RecordsOwner recordsOwner = NApplication.CONTEXT.getRecordsOwner();

		// Acknowledge every outstanding alarm.
		recordsOwner.acknowledgeAllAlarms();

		// Alarm has now been 'read' by user
		recordsOwner.markRecordRead(focusedNotificationId);

		// An expired alarm gets a toast and no response, while the acknowledgement and read mark
		// above still apply.
		if (!record.isStillValid()) {
			Toast.makeText(NApplication.CONTEXT, R.string.popup_msg_not_valid, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// Confirmation type 2 requires the entered ID to match
		if (record.getConfirmationType() != 2 || record.getConf_id() == null) {
			// No password needed. Accept
			recordsOwner.respondWithShowMore(focusedNotificationId);
		} else if (!record.getConf_id().equals(m_userID.getText().toString())) {
			// Password needed but not 'guessed' correctly
			record.incAuthFailed();
			// The failure count is kept on the record, so it outlives this popup: init shows
			// access denied at once when it is already 3 or more. Example: the first and second
			// wrong entries show the retry dialog, and the third shows access denied.
			if (record.getConfFailedAuth() >= 3) {
				showAccessDenied();
			} else {
				showFailedAccess();
			}
			// A wrong ID returns without finishing and without sending any response, so the user
			// can try again.
			return;
		} else {
			// Password entered correctly. Accept
			recordsOwner.respondWithShowMore(focusedNotificationId);
		}

		// Finally, we can show more
		Intent intent = new Intent(this, DetailActivity.class);
		// The detail screen opens on the newest escalation of this record, which may be a
		// different notification than the one accepted.
		int notificationID = recordsOwner.getLatestEscalation(record).getNotificationID();
		intent.putExtra("MSGRESPONSE", notificationID);
		startActivity(intent);
		L.d("Closing popup because user has accepted the task");
		finish();
	}

	@Override
	protected void onResume() {
		
	    // Dim background so popup has focus
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount = 0.65f;
		// Clear fullscreen mode
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		super.onResume();
	}

	/**
	 * Shown after a wrong ID while attempts remain; its button empties the ID field for the next
	 * try and leaves the popup open.
	 */
	private void showFailedAccess() {
		ADialog dlg = new ADialog(this);
		dlg.setIcon(R.drawable.info_n);
		dlg.setType(ADialog.Type.custom);
		dlg.setTitle(getResources().getString(R.string.dialog_failed_auth_title));
		dlg.setMessage(getResources().getString(R.string.dialog_failed_auth_message));
		dlg.setButton(getResources().getString(R.string.dialog_failed_auth_ok), v -> {
			m_userID.setText("");
			dlg.dismiss();
		});
		
		dlg.show();
	}

	/**
	 * Its button both dismisses the dialog and finishes the popup, ending the attempt for this
	 * alarm.
	 */
	private void showAccessDenied() {
		ADialog dlg = new ADialog(this);
		dlg.setIcon(R.drawable.info_n);
		dlg.setType(ADialog.Type.custom);
		dlg.setTitle(getResources().getString(R.string.dialog_access_denied_title));
		dlg.setMessage(getResources().getString(R.string.dialog_access_denied_message));
		dlg.setButton(getResources().getString(R.string.dialog_access_denied_ok), v -> {
			dlg.dismiss();
			L.d("POPUP", "Closing popup showAccessDenied()");
			finish();
		});
		
		dlg.show();
	}
	
	// checks for orientation here
	private void setPopUpScreenSize() {
		// The container width is a share of the full display width: 75% in portrait, 95% in
		// landscape with the list visible, 45% without. Example: a 2000 px wide landscape screen
		// gives 1900 px with the list and 900 px without; the height always wraps the content.
		if (m_mainContainer != null) {
			if (isInPortraitMode(this)) {	
				// ---> PORTRAIT
				ViewGroup.LayoutParams params = m_mainContainer.getLayoutParams();
				params.width = (int) (Resources.getSystem().getDisplayMetrics().widthPixels * .75f);
				params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				m_mainContainer.setLayoutParams(params);
			} else {
				// ---> LANDSCAPE
				if (mMultipleAlarmsLv.getVisibility() == View.VISIBLE) {
					ViewGroup.LayoutParams params = m_mainContainer.getLayoutParams();
					params.width = (int) (Resources.getSystem().getDisplayMetrics().widthPixels * .95f);
					params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					m_mainContainer.setLayoutParams(params);
				} else {
					ViewGroup.LayoutParams params = m_mainContainer.getLayoutParams();
					params.width = (int) (Resources.getSystem().getDisplayMetrics().widthPixels * .45f);
					params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					m_mainContainer.setLayoutParams(params);
				}
			}
		}
	}
	
	private static boolean isInPortraitMode(final Context ctx) {
	    return ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * Fetches the active unread alarms and sorts the returned vector in place, ascending. Equal
	 * priorities, or two negative ones meaning no priority, go by timestamp, older first;
	 * otherwise the lower priority value comes first. Example: priorities 5, 2 and -1 sort as -1,
	 * 2, 5. A null list is logged and returned as null.
	 */
	private Vector<MSGRecord> getAlarmsToShow() {
		Vector<MSGRecord> allActiveUnreadAlarms = NApplication.CONTEXT.getRecordsOwner().getAllActiveUnreadAlarms();
		Comparator<MSGRecord> priorityComparator = (lhs, rhs) -> {
			int lhsPrio = lhs.getPrio();
			int rhsPrio = rhs.getPrio();

			if (lhsPrio == rhsPrio || (lhsPrio < 0 && rhsPrio < 0)) {
				// same prio OR NO PRIO -> compare by timestamp
				return Long.compare(lhs.getTimeStamp(), rhs.getTimeStamp());
			}

			// compare by priority
			return Integer.compare(lhsPrio, rhsPrio);
		};
		if (allActiveUnreadAlarms != null) {
			Collections.sort(allActiveUnreadAlarms, priorityComparator);
		} else {
			L.e(TAG, "There is no record in the list. Sorting not possible while sorting unread alarms.");
		}
		return allActiveUnreadAlarms;
	}

	/**
	 * Linear search by notification ID that returns the first matching position, or -1 when no
	 * record matches.
	 */
	private static int getAlarmIndexForNotificationId(final Vector<MSGRecord> records, int notificationId) {
		for (int i = 0; i < records.size(); i++) {
			if (records.get(i).getNotificationID() == notificationId) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Registered in onCreate for screen-off only; when the screen turns off the popup closes
	 * without acknowledging or answering any alarm.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			L.d( "PopUpActivity onReceive: "+action );
			if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				L.v(  "PopUpActivity onReceive SCREEN OFF");
				finish();
			}
		}
	};
}
