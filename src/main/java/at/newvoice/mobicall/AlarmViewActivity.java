/*
 * Shows one alarm record in a grid pager on a wearable, keeps the screen on, and rebuilds the
 * pages whenever the communicator service reports a change for that record's job id. The record
 * arrives as a serialized intent extra. The record listener is registered in onCreate and removed
 * in onStop, both keyed by job id. The pager adapter is built on a background thread and attached
 * on the UI thread, and updates are ignored until it is attached. sendTaskComment opens
 * LaunchConfirmation; a confirmed subject and message are sent through the service, and the
 * activity then closes on any outcome.
 */
package at.newvoice.mobicall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.wearable.view.GridViewPager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import at.newvoice.mobicall.mobiwear.adapter.AlarmViewGridPagerAdapter;
import at.newvoice.mobicall.mobiwear.messageapi.CommunicatorRequest;
import at.newvoice.mobicall.mobiwear.messageapi.CommunicatorService;
import at.newvoice.mobicall.mobiwear.messageapi.MSGRecordListener;
import at.newvoice.mobicall.records.MSGRecord;

public class AlarmViewActivity extends Activity implements MSGRecordListener {

    private static final String L_TAG = "AlarmViewActivity";
    /**
     * Intent extra key under which the caller must put a Serializable MSGRecord.
     */
    public static final String EXTRA_MSG_RECORD = "NV_EXTRA_MSG_RECORD";
    /**
     * Request code that lets onActivityResult tell the comment confirmation result apart from
     * other results.
     */
    private static final int REQ_CODE_COMMENT_TASK = 1;

    private GridViewPager mPager;
    private MSGRecord mAlarm;
    /**
     * Shared singleton, used both for record listener registration and for sending comments.
     */
    private CommunicatorService mService = CommunicatorService.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_view);
        final Window win = getWindow();
        // Keeps the display awake for as long as the alarm is shown.
        win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mPager = (GridViewPager) findViewById(R.id.pager);

        //Get the alarm record
        mAlarm = (MSGRecord) getIntent().getSerializableExtra(EXTRA_MSG_RECORD);

        // With no record, no listener is registered and no adapter is loaded, so the pager stays
        // empty.
        if (mAlarm == null) {
            Log.d(L_TAG, "Could not get the alarm record");
        } else {
            // Register the activity to listen to record changes
            mService.registerRecordListener(mAlarm.getJobId(), this);
            Log.d(L_TAG, "Starting alarm viewer activity for alarm " + mAlarm.getJobId());
            loadAdapter();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Mirrors the registration in onCreate; the null check matches the case where onCreate
        // skipped registering.
        if (mAlarm != null) {
            mService.unRegisterRecordListener(mAlarm.getJobId(), this);
        }
    }

    /**
     * Stores the new record, then rebuilds the pages on the calling thread and posts only
     * notifyDataSetChanged to the UI thread. If loadAdapter has not yet attached the adapter, it
     * returns early, but the newest record is still kept in mAlarm.
     */
    @Override
    public void onRecordUpdated(MSGRecord newRecord) {
        mAlarm = newRecord;
        final AlarmViewGridPagerAdapter adapter = ((AlarmViewGridPagerAdapter)mPager.getAdapter());
        if (adapter == null) {
            return;
        }
        adapter.setRecord(mAlarm);
        adapter.createPages();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onIncomingAttachment(int code, String value) {

    }

    /**
     * Builds the adapter off the main thread and hands it to the UI thread, because setAdapter
     * must run there. The adapter reads mAlarm when the background thread runs, not when
     * loadAdapter is called.
     */
    private void loadAdapter() {
        new Thread() {
            @Override
            public void run() {
                final AlarmViewGridPagerAdapter adapter =
                        new AlarmViewGridPagerAdapter(AlarmViewActivity.this, getFragmentManager(), mAlarm);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mPager.setAdapter(adapter);
                    }
                });
            }
        }.start();
    }

    /**
     * Launch the activity that will send a comment for an alarm.
     */
    public void sendTaskComment() {
        Log.d(L_TAG, "Send task comment");
        Intent commentIntent = new Intent(AlarmViewActivity.this, LaunchConfirmation.class);
        commentIntent.putExtra(LaunchConfirmation.NV_SUBJECT_TEXT, getString(R.string.task_comment_title));
        commentIntent.putExtra(LaunchConfirmation.NV_MESSAGE_TEXT, getString(R.string.task_comment_message));
        startActivityForResult(commentIntent, REQ_CODE_COMMENT_TASK);
    }

    /**
     * Only a confirmed comment is sent, using the texts that LaunchConfirmation's accept button
     * put into the result. Each of the four request callbacks calls finish, so the activity closes
     * on success, error, completion or timeout.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_CODE_COMMENT_TASK && resultCode == RESULT_OK) {
            String subject = data.getStringExtra(LaunchConfirmation.NV_SUBJECT_TEXT);
            String message = data.getStringExtra(LaunchConfirmation.NV_MESSAGE_TEXT);
            Log.d(L_TAG, "Send task comment with subject: " + subject + " and message: " + message);
            mService.sendTaskComment(mAlarm.getJobId(), subject, message, new CommunicatorRequest() {
                @Override
                public void onRequestSuccess() {
                    finish();
                }

                @Override
                public void onRequestError(int errorCode, String errorString) {
                    finish();
                }

                @Override
                public void onRequestCompleted(int status) {
                    finish();
                }

                @Override
                public void onRequestTimeout() {
                    finish();
                }
            });
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
