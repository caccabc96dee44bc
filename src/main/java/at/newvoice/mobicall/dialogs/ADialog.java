/*
 * A dialog built on one shared layout that holds several panels: message, progress, list, spinner,
 * server settings, client id, web credentials and BLE scanning. setType shows the panels a given
 * mode needs. Construction runs init, which loads the layout, inserts the basic include, looks up
 * every view once and ends in the nothing mode. Callers then fill in the title, message, buttons,
 * adapters and text fields, and may attach timeouts, a countdown or dismissal on broadcast.
 * dismiss tears these down first and then tells an optional IADialog listener. Key presses can be
 * sent to an IButtonPressed callback before the default handling runs.
 */
package at.newvoice.mobicall.dialogs;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import at.newvoice.mobicall.R;

import ch.newvoice.mobicall.interfaces.IADialog;
import ch.newvoice.mobicall.interfaces.IButtonPressed;
import ch.newvoice.mobicall.util.Utils;

import java.util.ArrayList;

public class ADialog extends Dialog {
	/**
	 * Kept apart from getContext() and used for resources, inflation, system services and receiver
	 * registration, so receivers live on the context passed in by the caller.
	 */
	protected final Context m_context;
	private LinearLayout mParentLinearLayout;
	private LinearLayout m_layout;
	private ImageView m_ivIcon;
	private TextView m_tvTitle;
	private ImageButton m_btnTopRight;
	protected Button m_btnOk;
	protected Button m_btnCancel;
	private Button m_btnThird;
	protected TextView m_tvMessage;
	private LinearLayout m_btnLayout;
	private ScrollView m_layoutAlertDialog;
	private LinearLayout m_layoutProcessDialog;
	private TextView m_tvProcessDialogMessage;
	private LinearLayout m_layoutListDialog;
	private ListView m_lvListDialog;
	private LinearLayout m_lnSpinnerDialogParent;
	private LinearLayout m_lnSpinnerDialog;
	private TextView m_tvSpinnerMessageDialog;
	private Spinner m_spinnerDialog;
	private LinearLayout m_lnScanningBle;

	private LinearLayout m_lnParentServerSettingsDialog;
	private EditText m_etIpAddress;
	private EditText m_etPort;
	private CheckBox m_chkUseTls;
	private Button m_btnUseTls;

	private EditText m_etClientId;
	private LinearLayout m_lnParentClientIdDialog;
	private LinearLayout m_lnWebCredentials;
	private EditText m_etWebUsername;
	private EditText m_etWebPassword;

	/**
	 * Fetched only inside showKeyBoard, so hideKeyBoard does nothing until showKeyBoard has run at
	 * least once.
	 */
	private InputMethodManager m_inputMethodManager = null;
	/**
	 * toggleSoftInput flips the keyboard state, so this flag keeps show and hide paired; a second
	 * show without a hide would otherwise close the keyboard again.
	 */
	private boolean m_bKeyboardVisible = false;
	private final int[] m_iBlockedHardButtons = null;
	/**
	 * Key codes routed to m_buttonPressedInterface; onKeyDown uses them only when both this array
	 * and the interface are non-null.
	 */
	private int[] m_iCallbackButtons = null;
	private IButtonPressed m_buttonPressedInterface = null;
	private IADialog m_dialogInterface = null;
	/**
	 * Created with the no-argument constructor, so it binds to the looper of the thread that
	 * builds the dialog, and timeout runnables run on that thread.
	 */
	private final Handler m_timeoutHandler = new Handler();
	/**
	 * Holds at most one running timer; it is set back to null when the timer finishes or is
	 * cancelled.
	 */
	private CountDownTimer m_countDownTimer = null;
	/**
	 * Every receiver registered through dismissOnBroadcast, kept so that all of them can be
	 * unregistered together.
	 */
	private final ArrayList<BroadcastReceiver> m_receivers = new ArrayList<>();

	/**
	 * Modes for setType, each choosing which panels are visible and, in some modes, the header
	 * icon.
	 */
	public enum Type {
		alert, question, process, list, nothing, custom, spinner, serverSettings, clientId, bleButtonScanning
	}

	/**
	 * Uses R.style.MyDialog as the default theme; the theme constructor lets callers override it.
	 */
	public ADialog(Context context) {
		super(context, R.style.MyDialog);
		m_context = context;
		init();
	}

	public ADialog(Context context, int theme) {
		super(context, theme);
		m_context = context;
		init();
	}

	public ADialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, R.style.MyDialog);
		setCancelable(cancelable);
		setOnCancelListener(cancelListener);

		m_context = context;
		init();
	}


	/**
	 * The order matters: the content view must exist before includeLayout can find
	 * R.id.dialog_layout, and the lookups follow the include so that views it adds can be found
	 * too.
	 */
	private void init() {
		Window window = getWindow();

		if (window != null) {
			window.setContainer(window);
		}

		setContentView(R.layout.dialog);

		includeLayout (R.layout.dialog_include_basic);

		mParentLinearLayout = (LinearLayout) findViewById(R.id.dialog_titel_layout);

		m_layout = (LinearLayout) findViewById(R.id.dialog_layout);
		m_ivIcon = (ImageView) findViewById(R.id.dialog_icon);
		m_tvTitle = (TextView) findViewById(R.id.dialog_title);
		m_btnTopRight = (ImageButton) findViewById(R.id.dialog_btn_top_right);
		m_btnOk = (Button) findViewById(R.id.dialog_btn_ok);
		m_btnCancel = (Button) findViewById(R.id.dialog_btn_cancle);
		m_btnThird = (Button) findViewById(R.id.dialog_btn_thrid);
		m_btnLayout = (LinearLayout) findViewById(R.id.dialog_btn_layout);

		m_layoutAlertDialog = (ScrollView) findViewById(R.id.dialog_panel_alertdialog_layout);
		m_tvMessage = (TextView) findViewById(R.id.dialog_message);
		m_layoutProcessDialog = (LinearLayout) findViewById(R.id.dialog_panel_processdialog_layout);
		m_tvProcessDialogMessage = (TextView) findViewById(R.id.dialog_process_message);
		m_layoutListDialog = (LinearLayout) findViewById(R.id.dialog_panel_listdialog_layout);
		m_lvListDialog = (ListView) findViewById(R.id.dialog_list_listview);
		m_lnSpinnerDialogParent = (LinearLayout) findViewById(R.id.dialog_panel_spinner_linearlayout_parent);
		m_lnSpinnerDialog = (LinearLayout) findViewById(R.id.dialog_panel_spinner_linearlayout);
		m_tvSpinnerMessageDialog = (TextView) findViewById(R.id.dialog_spinner_message);
		m_spinnerDialog = (Spinner) findViewById(R.id.dialog_spinner_view);

		m_lnParentServerSettingsDialog = (LinearLayout) findViewById(R.id.dialog_panel_mobicall_settings_parent_ln);
		m_etIpAddress = (EditText) findViewById(R.id.dialog_server_settings_ipaddress_et);
		m_etPort = (EditText) findViewById(R.id.dialog_server_settings_port_et);
		m_chkUseTls = findViewById(R.id.dialog_server_settings_use_tls_chk);
		m_btnUseTls = findViewById(R.id.dialog_server_settings_use_tls_btn);
		// Unchecking TLS happens at once, but checking it needs confirmation; the checkbox is
		// changed only through this button or setUseTlsChecked.
		m_btnUseTls.setOnClickListener(v -> {
			if (m_chkUseTls.isChecked()) {
				m_chkUseTls.setChecked(false);
			} else {
				showConfirmTlsDialog();
			}
		});

		m_lnParentClientIdDialog = (LinearLayout) findViewById(R.id.dialog_panel_client_id_parent_ln);
		m_etClientId = (EditText) findViewById(R.id.dialog_client_id_et);

		m_lnWebCredentials = (LinearLayout) findViewById(R.id.lnWebCredentials);
		m_etWebUsername = (EditText) findViewById(R.id.dialog_username_et);
		m_etWebPassword = (EditText) findViewById(R.id.dialog_password_et);

		m_lnScanningBle = (LinearLayout) findViewById(R.id.lnScanningBle);

		// Hides only the alert, progress and list panels; the other panels keep whatever
		// visibility the layout XML gives them.
		this.setType(Type.nothing);
	}

	/**
	 * The positive button is the only path that turns TLS on from the UI; cancelling leaves the
	 * checkbox unchecked.
	 */
	private void showConfirmTlsDialog() {
		new AlertDialog.Builder(m_btnUseTls.getContext())
				.setTitle(R.string.dialog_confirm_tls_title)
				.setMessage(R.string.dialog_confirm_tls_message)
				.setCancelable(true)
				.setPositiveButton(R.string.use_tls, (dialog, which) -> m_chkUseTls.setChecked(true))
				.setNegativeButton(R.string.dialog_btn_cancle, (dialog, which) -> dialog.cancel())
				.show();
	}

	/**
	 * Each case sets visibility only for the views it names, so a call does not reset the others.
	 * For example, setType(spinner) followed by setType(alert) leaves the spinner panel visible,
	 * while serverSettings and clientId do hide it.
	 */
	public void setType(Type type) {
		switch (type) {
			case nothing:
				m_layoutAlertDialog.setVisibility(View.GONE);
				m_layoutProcessDialog.setVisibility(View.GONE);
				m_layoutListDialog.setVisibility(View.GONE);
				break;
			case alert:
				setIcon(R.drawable.info_n);
				m_layoutAlertDialog.setVisibility(View.VISIBLE);
				m_layoutProcessDialog.setVisibility(View.GONE);
				m_layoutListDialog.setVisibility(View.GONE);
				break;
			case process:
				setIcon(R.drawable.info_n);
				m_layoutAlertDialog.setVisibility(View.GONE);
				m_layoutListDialog.setVisibility(View.GONE);
				m_layoutProcessDialog.setVisibility(View.VISIBLE);
				// The dialog can no longer be cancelled with back or an outside touch. No other
				// case sets cancelable back to true, so it stays this way after a later setType
				// call.
				setCancelable(false);
				break;
			case question:
				setIcon(R.drawable.help);
				m_layoutAlertDialog.setVisibility(View.VISIBLE);
				m_layoutProcessDialog.setVisibility(View.GONE);
				m_layoutListDialog.setVisibility(View.GONE);
				break;
			case list:
				setIcon(R.drawable.info_n);
				m_layoutAlertDialog.setVisibility(View.GONE);
				m_layoutProcessDialog.setVisibility(View.GONE);
				m_layoutListDialog.setVisibility(View.VISIBLE);
				break;
			case custom:
				m_layoutAlertDialog.setVisibility(View.VISIBLE);
				m_layoutProcessDialog.setVisibility(View.GONE);
				m_layoutListDialog.setVisibility(View.GONE);
				break;
			case spinner:
				m_lnSpinnerDialogParent.setVisibility(View.VISIBLE);
				m_lnSpinnerDialog.setVisibility(View.VISIBLE);
				m_tvSpinnerMessageDialog.setVisibility(View.VISIBLE);
				m_spinnerDialog.setVisibility(View.VISIBLE);

				m_layoutListDialog.setVisibility(View.VISIBLE);
				m_lvListDialog.setVisibility(View.VISIBLE);

				if (Utils.areSpecialHBAFeaturesEnabled()) {
					m_lnSpinnerDialogParent.setBackgroundColor(ContextCompat.getColor(m_context, R.color.Mobi_Header_Presence_HBA));
					mParentLinearLayout.setBackgroundColor(ContextCompat.getColor(m_context, R.color.Mobi_Header_Presence_HBA));
					m_tvTitle.setTextColor(Color.BLACK);
					// The shadow is cleared so that the black title text reads cleanly on the
					// recoloured header.
					m_tvTitle.setShadowLayer(0, 0, 0, 0);
				}
				break;
			case serverSettings:
				m_layoutAlertDialog.setVisibility(View.GONE);
				m_layoutProcessDialog.setVisibility(View.GONE);
				m_layoutListDialog.setVisibility(View.GONE);
				m_lnSpinnerDialogParent.setVisibility(View.GONE);
				m_lnParentServerSettingsDialog.setVisibility(View.VISIBLE);
				break;
			case clientId:
				m_layoutAlertDialog.setVisibility(View.GONE);
				m_layoutProcessDialog.setVisibility(View.GONE);
				m_layoutListDialog.setVisibility(View.GONE);
				m_lnSpinnerDialogParent.setVisibility(View.GONE);
				m_lnParentServerSettingsDialog.setVisibility(View.GONE);
				m_lnParentClientIdDialog.setVisibility(View.VISIBLE);
				break;
			case bleButtonScanning:
				setIcon(R.drawable.bluetooth_on);
				m_layoutAlertDialog.setVisibility(View.GONE);
				m_layoutProcessDialog.setVisibility(View.GONE);
				m_layoutListDialog.setVisibility(View.VISIBLE);
				m_lnScanningBle.setVisibility(View.VISIBLE);
				break;
		}
	}

	/**
	 * Inflates with the dialog layout as parent so the root gets proper layout params, but without
	 * attaching it. It is then inserted at index 1, just after the first child.
	 */
	protected void includeLayout(int layoutId) {
		LinearLayout dialogLayout = findViewById(R.id.dialog_layout);
		LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View listDialogLayout = inflater.inflate(layoutId, dialogLayout, false);
		dialogLayout.addView(listDialogLayout, 1);
	}

	/**
	 * Removes whatever child sits at index 1, which undoes includeLayout only if no other view was
	 * inserted at that index in the meantime.
	 */
	protected void resetLayoutView() {
		LinearLayout dialogLayout = findViewById(R.id.dialog_layout);
		dialogLayout.removeViewAt(1);
	}

	/**
	 * The sizes are minimums in raw display pixels, so larger content can still grow the layout.
	 */
	public void setFullScreen() {
		int width = m_context.getResources().getDisplayMetrics().widthPixels;
		int height = m_context.getResources().getDisplayMetrics().heightPixels;

		m_layout.setMinimumWidth(width);
		m_layout.setMinimumHeight(height);
	}

	public void setFullWidth() {
		int width = m_context.getResources().getDisplayMetrics().widthPixels;
		m_layout.setMinimumWidth(width);
	}

	@Override
	public void show() {
		super.show();
	}

	@Override
	public void setTitle(CharSequence title) {
		// The base call sets the window title, but the visible header is the custom TextView, so
		// both are updated.
		super.setTitle(title);
		m_tvTitle.setText(title);
	}

	@Override
	public void setTitle(int resId) {
		super.setTitle(resId);
		m_tvTitle.setText(resId);
	}

	public void setMessage(int resId) {
		setMessage(m_context.getString(resId));
	}

	/**
	 * Writes the same text to the alert and progress messages, so it shows whichever of those
	 * panels is visible.
	 */
	public void setMessage(CharSequence message) {
		m_tvMessage.setText(message);
		m_tvProcessDialogMessage.setText(message);
	}

	/**
	 * Only the alert text is appended; the progress text is replaced with the new fragment alone.
	 * For example, after "A" and then appending "B", the alert shows "AB" and the progress panel
	 * shows "B".
	 */
	protected void appendMessage(CharSequence message) {
		m_tvMessage.append(message);
		m_tvProcessDialogMessage.setText(message);
	}

	public void setIcon(int resId) {
		m_ivIcon.setImageResource(resId);
	}

	/**
	 * A single OK button whose click closes the dialog through the overridden dismiss.
	 */
	public void setButtonOK() {
		setButton(m_context.getString(R.string.dialog_about_ok), view -> dismiss());
	}

	/**
	 * The button row is made visible too, since the row itself may start hidden.
	 */
	public void setButton(CharSequence txt, View.OnClickListener listener) {
		m_btnOk.setText(txt);
		m_btnOk.setOnClickListener(listener);
		m_btnOk.setVisibility(View.VISIBLE);
		m_btnLayout.setVisibility(View.VISIBLE);
	}

	public void setButton2(CharSequence txt, View.OnClickListener listener) {
		m_btnCancel.setText(txt);
		m_btnCancel.setOnClickListener(listener);
		m_btnCancel.setVisibility(View.VISIBLE);
		m_btnLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides only the second button; the button row stays visible.
	 */
	public void hideButton2() {
		m_btnCancel.setVisibility(View.GONE);
	}

	/**
	 * Runs onFinish once the given seconds have passed, unless cancelCountDown comes first.
	 */
	public void setCountDown(int seconds, final Runnable onFinish) {
		// Any running timer is cancelled first, so only one countdown is active. Seconds are
		// widened to long before scaling, so 30 becomes 30000 ms with no int overflow; the
		// one-second ticks do nothing.
		cancelCountDown();
		m_countDownTimer = new CountDownTimer(seconds * 1000L, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				// The field is cleared before onFinish runs, so a callback that calls setCountDown
				// again keeps its new timer instead of having it wiped afterwards.
				m_countDownTimer = null;
				onFinish.run();
			}
		}.start();
	}

	public void cancelCountDown() {
		if (m_countDownTimer != null) {
			m_countDownTimer.cancel();
			m_countDownTimer = null;
		}
	}

	public void setButton3(CharSequence txt, View.OnClickListener listener) {
		m_btnThird.setText(txt);
		m_btnThird.setOnClickListener(listener);
		m_btnThird.setVisibility(View.VISIBLE);
		m_btnLayout.setVisibility(View.VISIBLE);
	}

	public void setButton(int resId, View.OnClickListener listener) {
		setButton(m_context.getString(resId), listener);
	}

	public void setButton2(int resId, View.OnClickListener listener) {
		setButton2(m_context.getString(resId), listener);
	}

	/**
	 * Shows an image in place of the second button's text, sized to the bitmap by setButtonImage.
	 */
	public void setButton2Icon(int resId, View.OnClickListener listener) {
		setButtonImage(resId, m_btnCancel);
		m_btnCancel.setOnClickListener(listener);
		m_btnCancel.setVisibility(View.VISIBLE);
		m_btnLayout.setVisibility(View.VISIBLE);
	}

	private void setButtonImage(int iImage, Button button) {
		// The resource must decode to a BitmapDrawable, or the cast throws ClassCastException; its
		// pixel size becomes the button's width and height.
		BitmapDrawable bitmapDrawable = (BitmapDrawable) ResourcesCompat.getDrawable(m_context.getResources(), iImage, null);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				bitmapDrawable.getBitmap().getWidth(),
				bitmapDrawable.getBitmap().getHeight());

		// The margins are raw pixels, not dp: 100 on the left and right and 10 on top and bottom.
		lp.setMargins(100, 10, 100, 10);
		button.setLayoutParams(lp);
		button.setText("");
		button.setBackgroundResource(iImage);
	}

	public void setButtonTopRight(int iImage, View.OnClickListener listener) {
		// Passing -1 keeps the current image and only replaces the click listener.
		if (iImage != -1)
			m_btnTopRight.setImageDrawable(ResourcesCompat.getDrawable(m_context.getResources(), iImage, null));

		m_btnTopRight.setOnClickListener(listener);
		m_btnTopRight.setVisibility(View.VISIBLE);
	}

	public void setButtonTopRightVisibility(int visible) {
		m_btnTopRight.setVisibility(visible);
	}

	public void setAdapter(ListAdapter listAdapter) {
		m_lvListDialog.setAdapter(listAdapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		m_lvListDialog.setOnItemClickListener(listener);
	}

	/**
	 * Makes URL links in the message clickable (See setMessage()).
	 */
	public void setURLLinksClickable() {
		m_tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
	}

	public void setDialogInterface(IADialog dialogInterface) {
		m_dialogInterface = dialogInterface;
	}

	/**
	 * Forces the soft keyboard open only when this dialog has not already opened it, and records
	 * the manager for hideKeyBoard.
	 */
	public void showKeyBoard() {
		if (!m_bKeyboardVisible) {
			m_bKeyboardVisible = true;
			m_inputMethodManager = (InputMethodManager) m_context.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (m_inputMethodManager != null)
				m_inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
	}

	/**
	 * Toggles the keyboard back only if showKeyBoard opened it.
	 */
	protected void hideKeyBoard() {
		if (m_bKeyboardVisible) {
			m_bKeyboardVisible = false;
			if (m_inputMethodManager != null) {
				m_inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
			}
		}
	}

	/**
	 * Receivers are unregistered first so that a late broadcast cannot run its action again. The
	 * listener is told before the window closes, even when super.dismiss then fails because the
	 * window was never attached, which is logged and ignored. Pending timeouts and the countdown
	 * are left untouched.
	 */
	@Override
	public void dismiss() {
		clearBroadcastReceivers();
		hideKeyBoard();
		if (m_dialogInterface != null)
			m_dialogInterface.onDismissed();
		try {
			super.dismiss();
		} catch (IllegalArgumentException e) {
			// Dialog was not attached to window
			Log.e("MCALL", "Error when dismissing: Was not attached to window. Ignored but should be investigated!");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (m_iBlockedHardButtons != null) {
			if (event.getRepeatCount() == 0 && isLocked(keyCode)) {
				return true;
			}
		}
		if (m_iCallbackButtons != null && m_buttonPressedInterface != null) {
			if (isCallback(keyCode)) {
				m_buttonPressedInterface.onKeyPressed(keyCode, event);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Linear scan; the array is expected to be small.
	 */
	private boolean isLocked(int keyCode) {
		for (int i : m_iBlockedHardButtons)
			if (i == keyCode) {
				return true;
			}

		return false;
	}

	/**
	 * Linear scan of the configured key codes; duplicates do no harm.
	 */
	private boolean isCallback(int keyCode) {
		for (int i : m_iCallbackButtons)
			if (i == keyCode)
				return true;

		return false;
	}

	/**
	 * Passing null for either argument turns off key routing in onKeyDown.
	 */
	public void setCallbackButtons(int[] buttons, final IButtonPressed buttonPressedInterface) {
		m_iCallbackButtons = buttons;
		m_buttonPressedInterface = buttonPressedInterface;
	}

	/**
	 * The toast and dismissal happen only if the dialog is still showing, so a timeout that fires
	 * after a manual dismiss has no visible effect.
	 */
	public void setTimeout(long seconds, int messageRes) {
		setTimeout(seconds, () -> {
			if (isShowing()) {
				Toast.makeText(getContext(), messageRes, Toast.LENGTH_LONG).show();
				dismiss();
			}
		});
	}

	/**
	 * Several timeouts can be pending at once; seconds are multiplied as a long, so 5 becomes 5000
	 * ms.
	 */
	public void setTimeout(long seconds, Runnable runnable) {
		m_timeoutHandler.postDelayed(runnable, seconds * 1000);
	}

	/**
	 * Removes every pending runnable and message on this handler, not only the most recent
	 * timeout.
	 */
	public void cancelTimeout() {
		m_timeoutHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * The toast is built from m_context and shown only when showToast is true; the dialog is
	 * dismissed either way.
	 */
	public void dismissOnBroadcast(String intent, boolean showToast, int toastMsgRid) {
		dismissOnBroadcast(intent, () -> {
			if (showToast)
				Toast.makeText(m_context, m_context.getString(toastMsgRid), Toast.LENGTH_LONG).show();
			dismiss();
		});
	}

	/**
	 * The receiver is registered on m_context, not on the dialog's window. onReceive first
	 * unregisters all receivers, so only the first matching broadcast runs an action, even when
	 * several filters were added.
	 */
	public void dismissOnBroadcast(String intent, Runnable runnable) {
		BroadcastReceiver recv = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				clearBroadcastReceivers();
				runnable.run();
			}
		};

		m_context.registerReceiver(recv, new IntentFilter(intent));
		m_receivers.add(recv);
	}

	/**
	 * Clearing the list after unregistering stops a second call from unregistering the same
	 * receiver twice, which would throw IllegalArgumentException.
	 */
	public void clearBroadcastReceivers() {
		if (!m_receivers.isEmpty()) {
			for (BroadcastReceiver receiver : m_receivers)
				m_context.unregisterReceiver(receiver);
			m_receivers.clear();
		}
	}

	/**
	 * The flag applies to this dialog's window and keeps the screen on only while that window is
	 * shown.
	 */
	public void keepScreenOn() {
		Window window = getWindow();
		if (window != null)
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public void setOnItemSelectedSpinnerListener(AdapterView.OnItemSelectedListener listener) {
		m_spinnerDialog.setOnItemSelectedListener(listener);
	}

	public void setSpinnerAdapter(SpinnerAdapter spinnerAdapter) {
		m_spinnerDialog.setAdapter(spinnerAdapter);
	}

	public void setSpinnerMessage(CharSequence message) {
		m_tvSpinnerMessageDialog.setText(message);
	}

	/**
	 * Out-of-range positions are ignored, but an adapter must already be set, because getAdapter()
	 * is read without a null check; negative positions are not filtered.
	 */
	public void setSpinnerSelectedPosition(int position) {
		if (position < m_spinnerDialog.getAdapter().getCount()) {
			m_spinnerDialog.setSelection(position);
		}
	}

	public String getServerIpAddressText() { return m_etIpAddress.getText().toString(); }

	public void setServerIpAddressText(String text) { m_etIpAddress.setText(text); }

	public String getServerPortText() { return m_etPort.getText().toString(); }

	public void setServerPortText(String text) { m_etPort.setText(text); }

	public void setServerPortHintText(String text) { m_etPort.setHint(text); }

	public String getClientIdText() { return m_etClientId.getText().toString(); }

	public void setClientIdText(String text) { m_etClientId.setText(text); }

	/**
	 * Takes a boxed Boolean, so passing null throws NullPointerException when it is unboxed.
	 */
	public void showLnWebCredentials(Boolean b) {
		if (b) {
			m_lnWebCredentials.setVisibility(View.VISIBLE);
		} else {
			m_lnWebCredentials.setVisibility(View.GONE);
		}
	}

	/**
	 * The parameter is inverted: true disables editing of the client id field.
	 */
	public void setClientIdEditTextDisabled(boolean disabled) { m_etClientId.setEnabled(!disabled); }

	public String getWebUsernameText() { return m_etWebUsername.getText().toString(); }

	public void setWebUsernameText(String text) { m_etWebUsername.setText(text); }

	public void setWebUsernameEditTextDisabled(boolean disabled) { m_etWebUsername.setEnabled(!disabled); }

	public String getWebPasswordText() { return m_etWebPassword.getText().toString(); }

	public void setWebPasswordText(String text) { m_etWebPassword.setText(text); }

	/**
	 * Returns false when the checkbox was not found in the layout, instead of failing.
	 */
	public boolean isUseTlsChecked() {
		if(m_chkUseTls != null) {
			return m_chkUseTls.isChecked();
		} 
		else {
			return false;
		}
	}

	public void setUseTlsChecked(boolean b) {
		if(m_chkUseTls != null) {
			m_chkUseTls.setChecked(b);
		}
	}
}
