/*
 * Lists the launchable entries held by CommunicatorService and sends the entry the user taps. The
 * int extra NV_EXTRA_LAUNCH_TYPE picks the list: 0 alarms, 1 tasks, 2 the TAE list, 3 cameras,
 * with 0 as the default. The views exist only after the WatchViewStub inflates, so list loading
 * and click wiring happen in that callback. An alarm is sent straight from onClick. A task first
 * goes through LaunchConfirmation and is sent from onActivityResult using the stored position.
 * Both paths report through mLaunchCallback, which shows a confirmation screen and finishes. A
 * refresh button asks the phone for the list and reloads it when the request completes.
 */
package at.newvoice.mobicall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.wearable.activity.ConfirmationActivity;
import android.support.wearable.view.CircularButton;
import android.support.wearable.view.WatchViewStub;
import android.support.wearable.view.WearableListView;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;

import at.newvoice.mobicall.mobiwear.adapter.LaunchAdapter;
import at.newvoice.mobicall.mobiwear.messageapi.CommunicatorRequest;
import at.newvoice.mobicall.mobiwear.messageapi.CommunicatorService;
import at.newvoice.mobicall.records.MSGLaunchables;

import java.util.Vector;

public class LaunchActivity extends Activity implements WearableListView.ClickListener {

    private static final String L_TAG = "LaunchActivity";
    /**
     * Timeout given to the refresh request; it is shorter than LAUNCH_REQUEST_TIMEOUT, which is
     * used for launches.
     */
    private static final int NV_ALARM_LIST_REQUEST_TIMEOUT = 10000;
    public static final String NV_EXTRA_LAUNCH_TYPE = "NV_EXTRA_LAUNCH_TYPE";
    /**
     * Extra key that carries the tapped task's Launch object to LaunchConfirmation.
     */
    public static final String NV_EXTRA_LAUNCHED_ITEM = "NV_EXTRA_LAUNCHED_ITEM";
    private static final int LAUNCH_REQUEST_TIMEOUT = 12000;
    private static final int REQ_CODE_CONFIRM_TASK = 1;

    private WearableListView mListView;
    private CircularButton mButtonRefresh;
    private ProgressBar mProgressbar;
    private int mLaunchtype;
    /**
     * Kept in a field because a task launch is sent later, in onActivityResult, after the
     * confirmation screen returns.
     */
    private int mLaunchedEntry;
    private CommunicatorService mService = CommunicatorService.getInstance();
    /**
     * Success and failure texts chosen per list type in loadAlarmList and shown by
     * mLaunchCallback.
     */
    private String mLaunchOK, mLaunchKO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        mLaunchtype = getIntent().getIntExtra(NV_EXTRA_LAUNCH_TYPE, 0);
        // Runs before the stub inflates, so it works only with the service and not with the list
        // views.
        checkLaunchList();

        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.launch_view_stub);
        // The list, button and progress bar fields stay null until this callback runs, so
        // everything that touches them is set up here.
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub watchViewStub) {
                mListView = (WearableListView) watchViewStub.findViewById(R.id.launch_list_view);
                mButtonRefresh = (CircularButton)watchViewStub.findViewById(R.id.refresh_list);
                mProgressbar = (ProgressBar)watchViewStub.findViewById(R.id.launch_progressbar);
                mButtonRefresh.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Spins the refresh button without end; onRequestCompleted and
                        // onRequestTimeout clear the animation.
                        Animation alarmRotate = AnimationUtils.loadAnimation(LaunchActivity.this, R.anim.clockwise_rotation);
                        alarmRotate.setRepeatCount(Animation.INFINITE);
                        v.startAnimation(alarmRotate);
                        // onRequestSuccess only means the request reached the phone, so the list
                        // is reloaded in onRequestCompleted. Callbacks that change views post that
                        // work with runOnUiThread.
                        mService.fetchAlarmList(new CommunicatorRequest() {
                            @Override
                            public void onRequestSuccess() {
                                Log.d(L_TAG, "Refresh alarm list request sent to the phone");
                                showSuccessMessage(getString(R.string.alr_list_requested));
                            }

                            @Override
                            public void onRequestError(int errorCode, String errorString) {
                                showErrorMessage(getString(R.string.alr_list_request_fail));
                            }

                            @Override
                            public void onRequestCompleted(int status) {
                                Log.d(L_TAG, "Alarm list received");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mButtonRefresh.clearAnimation();
                                        // The button is hidden before reloading, and loadAlarmList
                                        // shows it again if the list is still empty.
                                        mButtonRefresh.setVisibility(View.GONE);
                                        loadAlarmList();
                                    }
                                });
                            }

                            @Override
                            public void onRequestTimeout() {
                                Log.d(L_TAG, "Timeout while getting the alarm list");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mButtonRefresh.clearAnimation();
                                    }
                                });
                                showErrorMessage(getString(R.string.alr_list_request_timeout));
                            }
                        }.setTimeout(NV_ALARM_LIST_REQUEST_TIMEOUT));
                    }
                });
                mListView.setClickListener(LaunchActivity.this);
                loadAlarmList();
            }
        });

    }

    /**
     * When the service holds no launch list, this shows the failure screen, finishes the activity
     * and asks the service for the alarm list.
     */
    private void checkLaunchList() {
        if (mService.getLaunchList() == null) {
            showErrorMessage(getString(R.string.alr_list_failed));
            finish();
            mService.getAlarmList();
        }
    }

    /**
     * Picks the sub-list named by mLaunchtype from the service's launch list. An empty list shows
     * an error, reveals the refresh button and hides the list. A non-empty list is shown and
     * handed to the adapter.
     */
    private void loadAlarmList() {
        MSGLaunchables launchRequest = mService.getLaunchList();
        Vector<MSGLaunchables.Launch> launchEntries = null;
        switch (mLaunchtype) {
            case 0:
                launchEntries = launchRequest.getAlarmList();
                mLaunchOK = getString(R.string.alr_launch_ok);
                mLaunchKO = getString(R.string.alr_launch_fail);
                Log.d(L_TAG, "Loaded list for launching alarm");
                break;
            case 1:
                launchEntries = launchRequest.getTaskList();
                mLaunchOK = getString(R.string.task_launch_ok);
                mLaunchKO = getString(R.string.task_launched_failed);
                Log.d(L_TAG, "Loaded list for launching task");
                break;
            case 2:
                launchEntries = launchRequest.getTAEList();
                Log.d(L_TAG, "Loaded list for sending position");
                break;
            case 3:
                launchEntries = launchRequest.getCameraList();
                Log.d(L_TAG, "Loaded list for viewing camera");
                break;
        }
        if (launchEntries.isEmpty()) {
            Log.d(L_TAG, "Launch list is empty");
            showErrorMessage(getString(R.string.no_items_launch));
            mButtonRefresh.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        } else {
            mListView.setVisibility(View.VISIBLE);
            loadAdapter(launchEntries);
        }
    }

    /**
     * Once entries are shown, the refresh button is hidden.
     */
    private void loadAdapter( Vector<MSGLaunchables.Launch> launchList) {
        LaunchAdapter adapter = new LaunchAdapter(LaunchActivity.this, launchList);
        mListView.setAdapter(adapter);
        mButtonRefresh.setVisibility(View.GONE);
    }

    /**
     * Shared by alarm and task launches. Success only means the request was sent, so the list is
     * hidden and the progress bar shown until a later callback. In onRequestCompleted, a status of
     * 1 counts as a successful launch and any other value as a failure. The error, completed and
     * timeout paths each finish the activity.
     */
    private final CommunicatorRequest mLaunchCallback = new CommunicatorRequest() {
        @Override
        public void onRequestSuccess() {
            Log.d(L_TAG, "Launch request successful");
            mListView.setVisibility(View.GONE);
            mProgressbar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onRequestError(int errorCode, String errorString) {
            Log.d(L_TAG, "Launch request error");
            //Show error and finish
            showErrorMessage(mLaunchKO);
            LaunchActivity.this.finish();
        }

        @Override
        public void onRequestCompleted(int status) {
            Log.d(L_TAG, "Launch request completed");
            if (status == 1) {
                showSuccessMessage(mLaunchOK);
            } else {
                showErrorMessage(mLaunchKO);
            }
            LaunchActivity.this.finish();
        }

        @Override
        public void onRequestTimeout() {
            Log.d(L_TAG, "Launch request timeout");
            showErrorMessage(getString(R.string.launch_timeout));
            LaunchActivity.this.finish();
        }
    }.setTimeout(LAUNCH_REQUEST_TIMEOUT);

    @Override
    public void onClick(WearableListView.ViewHolder viewHolder) {
        // The adapter position is used as the index into the service's list. For type 1 this is
        // the same task list that loadAlarmList displayed.
        mLaunchedEntry = viewHolder.getPosition();
        Log.d(L_TAG, "Launch entry at position: " + mLaunchedEntry);
        int launchType = mLaunchtype;
        switch (launchType) {
            case 0:
                mService.sendLaunchAlarm(mLaunchedEntry, mLaunchCallback);
                break;
            case 1:
                //Set-up the confirmation to send a message with the task
                MSGLaunchables.Launch launchedTask = mService.getLaunchList().getTaskList().get(mLaunchedEntry);
                Intent confIntent = new Intent(LaunchActivity.this, LaunchConfirmation.class);
                confIntent.putExtra(NV_EXTRA_LAUNCH_TYPE, mLaunchtype);
                confIntent.putExtra(NV_EXTRA_LAUNCHED_ITEM, launchedTask);
                // The confirmation returns an edited subject and message, which onActivityResult
                // then sends.
                startActivityForResult(confIntent, REQ_CODE_CONFIRM_TASK);
                break;
            case 2:
                Log.d(L_TAG, "TODO: implement Send position");
                break;
            case 3:
                Log.d(L_TAG, "TODO: Implement View camera");
                break;

        }
    }

    /**
     * If the user rejects the confirmation, the result is not RESULT_OK, so nothing is sent and
     * the list stays open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_CODE_CONFIRM_TASK && resultCode == RESULT_OK) {
            String subject = data.getStringExtra(LaunchConfirmation.NV_SUBJECT_TEXT);
            String message = data.getStringExtra(LaunchConfirmation.NV_MESSAGE_TEXT);
            Log.d(L_TAG, "Task launch confirmed with subject: " + subject + " and message: " + message);
            mService.sendLaunchTask(mLaunchedEntry, subject, message, mLaunchCallback);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onTopEmptyRegionClick() {

    }

    private void showErrorMessage(String message) {
        showConfirmation(message, ConfirmationActivity.FAILURE_ANIMATION);
    }

    private void showSuccessMessage(String message) {
        showConfirmation(message, ConfirmationActivity.SUCCESS_ANIMATION);
    }

    /**
     * Starts ConfirmationActivity as a separate activity, so its message still appears when this
     * activity finishes right afterwards.
     */
    private void showConfirmation(String message, int type) {
        //Set-up the confirmation
        Intent intent = new Intent(LaunchActivity.this, ConfirmationActivity.class);
        intent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, type);
        intent.putExtra(ConfirmationActivity.EXTRA_MESSAGE, message);
        LaunchActivity.this.startActivity(intent);
    }
}
