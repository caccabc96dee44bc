/*
 * Collects a free-text remark for an alert: the constructor sets the task icon and the remark
 * title and requests the keyboard, and getRemarkMessage returns the typed text, empty if nothing
 * was entered.
 */
package at.newvoice.mobicall.dialogs;

import android.content.Context;
import android.widget.EditText;

import at.newvoice.mobicall.R;

public class RemarkAlertDialog extends ADialog {

	private EditText m_remarkText;

	public RemarkAlertDialog(Context context) {
		super(context);

		resetLayoutView();
		includeLayout(R.layout.dialog_include_launchalarmremark);

		m_remarkText = findViewById(R.id.dialog_remark_et_message);

		setIcon(R.drawable.task_small_n);
		setTitle(context.getString(R.string.dialog_remark_alert_title));

		showKeyBoard();

	}

	public String getRemarkMessage() {
		return m_remarkText.getText().toString();
	}

}
