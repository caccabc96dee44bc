/*
 * Builds a read-only confirmation dialog for launching one alert from a MSGLaunchables.Launch
 * entry. The constructor fills the title, the alert key, the number line and the optional message
 * from the task, and hides the location row and the free-text message field. Callers then read
 * back the demo checkbox through isDemoMode; sendLocation returns true in every case.
 */
package at.newvoice.mobicall.dialogs;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import at.newvoice.mobicall.MobiService;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.records.MSGLaunchables;
import at.newvoice.mobicall.ui.base.OrientedActivity;

public class LaunchAlertDialog extends ADialog {
	private final TextView m_alertTypeTitle;
	private final TextView m_alertTypeMessage;
	private final EditText m_editTextMessage;
	private final TextView m_sMessageHeader;
	private final TextView m_sMessageContent;
	private final CheckBox m_cbDemoMode;

	public LaunchAlertDialog(OrientedActivity activity, MSGLaunchables.Launch task) {
		super(activity);

		resetLayoutView();
		includeLayout(R.layout.dialog_include_launchalarm);

		m_alertTypeTitle = findViewById(R.id.dialog_launchalert_tv_name);
		m_alertTypeMessage = findViewById(R.id.dialog_launchalert_tv_alert);
		m_editTextMessage = findViewById(R.id.dialog_launchalert_et_alarmmsg);
		m_sMessageHeader = findViewById(R.id.dialog_launchalert_tv_message);
		m_sMessageContent = findViewById(R.id.dialog_launchalert_tv_message_content);

		// The checkbox stays visible only when both the master and the supervisor server settings
		// enable demo. If either one is off it is hidden, and isDemoMode then returns whatever
		// checked state the layout gives it.
		m_cbDemoMode = findViewById(R.id.dialog_launchalert_cb_alertdemo);
		//if demo alert is not available, the checkbox is hidden
		if (!MobiService.MASTER_SERVER_SETTINGS.isDemoEnabled() || !MobiService.SUPERVISOR_SERVER_SETTINGS.isDemoEnabled())
			m_cbDemoMode.setVisibility(View.GONE);
		TextView locationTextView  = findViewById(R.id.dialog_launchalert_tv_location);
		Spinner spinner = findViewById(R.id.dialog_launchalert_sp_location);

		setIcon(R.drawable.alert_small);
		setTitle(activity.getString(R.string.dialog_choose_alerttype_launch_title));
		setAlertTypeMessage(task.KEY);
		setAlertTypeTitle(activity.getString(R.string.dialog_choose_alerttype_launch) + " " + task.NUMBER + ":");
		setAlarmMessage(task.MESSAGE);

		locationTextView.setVisibility(View.GONE);
		spinner.setVisibility(View.GONE);
		m_editTextMessage.setVisibility(View.GONE);

	}

	public boolean isDemoMode() {
		return m_cbDemoMode.isChecked();
	}

	public boolean sendLocation() {
		return true;
	}

	/**
	 * Reads the edit field, which the constructor hides and setAlarmMessage does not fill; the
	 * task's message goes to m_sMessageContent instead.
	 */
	public String getAlarmMessage() {
		return  m_editTextMessage.getText().toString();
	}

	public void setAlertTypeTitle(String t) {
		m_alertTypeTitle.setText(t);
	}

	public void setAlertTypeMessage(String m) {
		m_alertTypeMessage.setText(m);
	}

	/**
	 * Null or empty input leaves the header and content views as the layout declares them. Any
	 * other text is shown, and both views are made visible.
	 */
	public void setAlarmMessage(String msg) {
		if (msg != null && !msg.isEmpty()) {
			m_sMessageContent.setText(msg);
			m_sMessageHeader.setVisibility(View.VISIBLE);
			m_sMessageContent.setVisibility(View.VISIBLE);
		}
	}
}
