/*
 * Shows a lock-screen alert dialog whose title, message and heading text come from string resource
 * ids in the launching intent's extras. onCreate sets up a dimmed window that turns the screen on
 * and shows over the lock screen, then init fills the views and wires the two buttons. Each button
 * reports its choice to an optional ResultReceiver and closes the activity, and the back key does
 * nothing.
 */
package at.newvoice.mobicall.ui.base;

import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import at.newvoice.mobicall.R;

import ch.newvoice.mobicall.util.StringUtils;

import java.util.Date;

public class BasicPopUp extends OrientedActivity {
    public static final String RESULT_RECEIVER = "RESULT_RECEIVER";
    public static final String MESSAGE = "POPUP_MESSAGE";
    public static final String TITLE = "POPUP_TITLE";
    public static final String ACTIVITY_TITLE = "POPUP_ACTIVITY_TITLE";


    public static final int PRESSED_YES = 0;
    public static final int PRESSED_NO = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, or Android throws,
        // so this call has to stay ahead of the layout.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTitle(getString(R.string.app_title));
        setContentView(R.layout.basic_popup_dialog);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // The attributes object is changed in place. The 0.65 dim takes effect because
        // FLAG_DIM_BEHIND was set just above.
        getWindow().getAttributes().dimAmount = .65f;


        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // The toast window type is applied only below API 26. From API 26 on, the window keeps its
        // default activity type.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
        }

        init();
    }

    /**
     * The empty override means the back key cannot dismiss the popup, so the two buttons are the
     * intended way to close it.
     */
    @Override
    public void onBackPressed() {
        // block back button
    }


    private void init() {

        // The intent must carry extras, and MESSAGE, TITLE and ACTIVITY_TITLE must hold string
        // resource ids. A missing key reads as 0, and getString(0) throws
        // Resources.NotFoundException.
        final Bundle extras = getIntent().getExtras();

        TextView tv = findViewById(R.id.popup_message);
        tv.setText(getString(extras.getInt(MESSAGE)));

        tv = findViewById(R.id.popup_title);
        tv.setText(getString(extras.getInt(TITLE)));

        TextView date = findViewById(R.id.popup_new_message_date);
        // Shows the time the popup was built, in Date.toString format, not the time the alert was
        // raised.
        date.setText((new Date()).toString());
        // The receiver is optional. When it is absent, the buttons only close the popup.
        ResultReceiver resultReceiver = extras.getParcelable(RESULT_RECEIVER);

        ImageView icon = findViewById(R.id.message_icon);

        icon.setBackgroundResource(R.drawable.alert);
        TextView receiver = findViewById(R.id.popup_new_message);
        receiver.setText(getString(extras.getInt(ACTIVITY_TITLE)));

        Button btn_accept = findViewById(R.id.popup_btn_accept);
        btn_accept.setText(getString(R.string.popup_btn_accept));
        btn_accept.setOnClickListener(v -> {
            if (resultReceiver != null ){
                // Sends code 0 with no result data. The caller reads the pressed button from the
                // result code alone.
                resultReceiver.send(PRESSED_YES, null);
            }
            finish();
        });

        Button btn_reject = findViewById(R.id.popup_btn_reject);
        btn_reject.setText(getString(R.string.popup_btn_reject));
        btn_reject.setOnClickListener(v -> {
            if (resultReceiver != null ){
                // Sends code 1 (PRESSED_NO), again with a null bundle.
                resultReceiver.send(PRESSED_NO, null);
            }
            finish();
        });

        TextView valid_time = findViewById(R.id.popup_valid_time);
        valid_time.setText(StringUtils.timestampToString(0));
        valid_time.setVisibility(View.VISIBLE);

    }
}
