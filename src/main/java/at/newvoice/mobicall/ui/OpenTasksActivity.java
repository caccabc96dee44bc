/*
 * Shows a list of task records taken from the application's records data, filtered by a status
 * held in shared preferences, and lets the user pick a status and a limit with two spinners.
 * onStart loads the list once through start(). After that the list is rebuilt each time the
 * "ACTION_UPDATE_OPEN_TASK_LIST" broadcast arrives, and the spinners send that broadcast
 * themselves after saving their choice. The receiver and the service binding are set up in
 * onResume and released in onPause, so they pair up across each visible period. Leaving by back or
 * by the close button broadcasts a polling-stop action and clears the records screen's open-task
 * flag before finishing.
 */
package at.newvoice.mobicall.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import at.newvoice.mobicall.MobiService;
import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.adapter.OpenTaskListAdapter;
import at.newvoice.mobicall.data.records.RecordsOwner;
import at.newvoice.mobicall.file.FileSerialized;
import at.newvoice.mobicall.records.MSGRecord;
import at.newvoice.mobicall.ui.base.OrientedActivity;
import at.newvoice.mobicall.ui.details.DetailActivity;
import at.newvoice.mobicall.ui.records.RecordsActivity;

import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.util.Utils;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.balysv.materialmenu.MaterialMenuView;

import java.util.Vector;

public class OpenTasksActivity extends OrientedActivity
{

	// Broadcast Message IDs
	public static final String OPEN_TASK_POLLING_START = "openTaskPollingStart";
	/**
	 * The start action is broadcast on every onResume, and the stop action when the screen is left
	 * by back or by the close button.
	 */
	public static final String OPEN_TASK_POLLING_STOP = "openTaskPollingStop";

	// SharedPreferences keys
	public static final String OPEN_TASK_LIST_STATUS = "openTaskStatus";
	/**
	 * The status is read with default 1 and the limit with default 25. initViews and the spinner
	 * listeners repeat these keys as string literals, so renaming a constant means changing those
	 * literals as well.
	 */
	public static final String OPEN_TASK_LIST_LIMIT = "openTaskLimit";

    // State
	private NApplication mApplication;
    /**
     * Replaced as a whole on each reload rather than changed in place, which is why
     * applyAdapterToListView builds a fresh adapter.
     */
    private Vector<MSGRecord> mOpenTasks = new Vector<>();

	/**
	 * Static, so it is shared by all instances. Within this class it is changed only through
	 * setPollingStarted.
	 */
	private static boolean isPollingStarted = false;

	// Services
	private SharedPreferences mSharedPreferences = null;
	private String[] mStatusKeys = null;
	/**
	 * Parallel to mStatusKeys by index: position i in the status spinner maps to the integer
	 * parsed from mStatusValues[i].
	 */
	private String[] mStatusValues = null;
	/**
	 * Used as both the spinner labels and the stored values, so every entry must parse as an int.
	 */
	private String[] mLimitKeyValues = null;

	// Layout
	private TableLayout mHeaderTableLayout;
	private TextView m_tvTitle;
	private ListView mOpenTaskListView;
	private MaterialMenuView m_btnBack;

	private MobiService m_mobiService;
	/**
	 * Guards doUnbindService, because unbinding a connection that is not bound makes Android throw
	 * IllegalArgumentException.
	 */
	private boolean m_IsBound;

	// Listeners
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (action != null && action.equals("ACTION_UPDATE_OPEN_TASK_LIST")) {

				FileSerialized recordsData = mApplication.getRecordsData();

				// Before the records data is loaded, the broadcast is ignored and the current list
				// stays on screen.
				if (recordsData == null) {
					L.e("NOT showing open tasks: No recordsData despite update broadcast");
					return;
				}

				// Update open task list
				mOpenTasks = recordsData.getOpenClosedTaskList(
						mSharedPreferences.getInt(OPEN_TASK_LIST_STATUS, 1));
				// Installs a new adapter over the reloaded list; the notify call below then runs
				// on that new adapter.
				applyAdapterToListView();

				((OpenTaskListAdapter)mOpenTaskListView.getAdapter()).notifyDataSetChanged();
			}
			
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.open_task_activity);

		mApplication = (NApplication) this.getApplication();
		mSharedPreferences = NApplication.getApplicationSharedPreferences();

		// Loaded before initViews because the status spinner's adapter is built from these labels.
		mStatusKeys = getResources().getStringArray(R.array.open_task_status_keys);

		initViews();
	}


	@Override
	protected void onStart()
	{
		super.onStart();
		// Runs again each time the screen becomes visible, so returning to it reloads the list
		// with the saved status.
		start();
	}


	@Override
	protected void onPause()
	{
		super.onPause();
		// Stop Updates
		unregisterReceiver(receiver);

		// Matches doBindService in onResume.
		doUnbindService();

	}

	@Override
	protected void onResume()
	{
		super.onResume();

		Utils.broadCastAction(OPEN_TASK_POLLING_START);

		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_UPDATE_OPEN_TASK_LIST");
		// Registered in onResume and unregistered in onPause, so updates arrive only while the
		// screen is in the foreground.
		registerReceiver(receiver, filter);

		doBindService();


	}


	@Override public void onBackPressed()
	{

		// Same exit steps as the close button set up in initViews.
		Utils.broadCastAction(OPEN_TASK_POLLING_STOP);
		RecordsActivity.setShowingOpenTaskList(false);

		finish();
	}


	// LAYOUT HELPERS
	private boolean isSelectedStatusOrLimitSameWithSharedPref(
			int i, String preferenceKey, int preferenceDefaultValue, String[] dataArray)
	{

		// True only when dataArray[i] parses to the stored preference value. For an array such as
		// {"10","25","50"} with 25 stored, i=1 gives true. It gives false when preferences are
		// null or i is out of range.
		boolean isSame = false;

		if (mSharedPreferences != null) {

			int prefValue = mSharedPreferences.getInt(preferenceKey, preferenceDefaultValue);

			// The length check runs before parsing, so an out-of-range index returns false instead
			// of throwing. A non-numeric entry throws NumberFormatException.
			if (dataArray.length > i && Integer.parseInt(dataArray[i]) == prefValue) {
				isSame = true;
			}
		}

		return isSame;
	}


	private int applySharedPrefStatusToSpinner(
			String preferenceKey,int preferenceDefaultValue, String[] dataArray)
	{

		if (mSharedPreferences != null) {

			int prefValue = mSharedPreferences.getInt(preferenceKey, preferenceDefaultValue);

			// Returns the index of the first entry that equals the stored value. For example,
			// stored 25 with {"10","25","50"} gives 1. If nothing matches, or preferences are
			// null, it falls through to index 0.
			for (int i = 0; i < dataArray.length; i++) {
				if (Integer.parseInt(dataArray[i]) == prefValue) {
					return i;
				}
			}
		}

		return 0;
	}


	private void initViews()
	{
		// Find the views we want to use
		m_tvTitle = findViewById(R.id.tv_title);
		m_tvTitle.setText(R.string.menu_open_task_list);
		mOpenTaskListView = findViewById(R.id.records_message_list);
		// Marks the tapped record, and every alarm and escalation with the same job id, as read.
		// It opens the detail screen only for open-task items whose type is 5.
		mOpenTaskListView.setOnItemClickListener((adapterView, view, itemPosition, itemId) -> {

			final MSGRecord rec = (MSGRecord) adapterView.getItemAtPosition(itemPosition);

			rec.markAsRead();
			markCorrespondingAlarmsAsRead(rec);

			if (rec.isOpenTaskListItem()) {

				if (rec.getType() == 5) {

					Intent intent = new Intent(OpenTasksActivity.this, DetailActivity.class);
					intent.putExtra("MSGRESPONSE", rec.getNotificationID());
					intent.putExtra("IS_OPEN_TASK", true);
					startActivity(intent);
				}
			}
		});
		m_btnBack = findViewById(R.id.btn_drawer_open);
		m_btnBack.setIconState(MaterialMenuDrawable.IconState.X);
		m_btnBack.setVisibility(View.VISIBLE);
		// Same exit steps as onBackPressed.
		m_btnBack.setOnClickListener(view -> {
			Utils.broadCastAction(OPEN_TASK_POLLING_STOP);
			RecordsActivity.setShowingOpenTaskList(false);
			finish();
		});
		findViewById(R.id.connected_icon).setVisibility(View.GONE);
		mHeaderTableLayout = findViewById(R.id.header_master_layout);
		// Must run after the header layout, back button and title are found, since it colours all
		// three.
		doColoringForHBA();

		final Spinner spinnerStatus = findViewById(R.id.spinner_open_task_status);
		final Spinner spinnerLimitation = findViewById(R.id.spinner_open_task_limit);

		mStatusValues = getResources().getStringArray(R.array.open_task_status_values);
		mLimitKeyValues = getResources().getStringArray(R.array.open_task_limit_key_and_values);

		ArrayAdapter<String> statusAdapter = new ArrayAdapter<>(this,
				R.layout.support_simple_spinner_dropdown_item,
				mStatusKeys);
		ArrayAdapter<String> limitationAdapter = new ArrayAdapter<>(this,
				R.layout.support_simple_spinner_dropdown_item,
				mLimitKeyValues);
		spinnerStatus.setAdapter(statusAdapter);
		spinnerLimitation.setAdapter(limitationAdapter);

		// Set spinner position regarding preferences value
		spinnerStatus.setSelection(applySharedPrefStatusToSpinner(
				"openTaskStatus", 1, mStatusValues));
		spinnerLimitation.setSelection(applySharedPrefStatusToSpinner(
				"openTaskLimit", 25, mLimitKeyValues));


		// A Spinner normally reports its initial selection once laid out, so this listener also
		// runs when the screen opens with the preselected position.
		spinnerStatus.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener()
		{
			@Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// This check has to come before the preference is overwritten below; afterwards it
				// would always match.
				if (!isSelectedStatusOrLimitSameWithSharedPref(
						position, "openTaskStatus", 1, mStatusValues)) {
					Intent intent = new Intent("ACTION_UPDATE_OPEN_TASK_LIST");
					intent.setPackage(NApplication.CONTEXT.getPackageName());
					mApplication.sendBroadcast(intent);
				}

				// SharedPreferences are immediately updated
				if (mSharedPreferences != null && mStatusValues != null) {
					if (mStatusValues.length > position) {
						mSharedPreferences.edit().putInt(OPEN_TASK_LIST_STATUS,
								Integer.parseInt(mStatusValues[position])).apply();
					}
				}
				// Sent on every selection whether or not the status changed, so the receiver
				// reloads the list with the value just saved.
				Intent intent = new Intent("ACTION_UPDATE_OPEN_TASK_LIST");
				intent.setPackage(NApplication.CONTEXT.getPackageName());
				mApplication.sendBroadcast(intent);

				// Positions other than 0 and 1 leave the title unchanged.
				if (position == 0) {
					m_tvTitle.setText(R.string.menu_open_task_list);
				} else if (position == 1) {
					m_tvTitle.setText(R.string.open_task_list_closed_tasks);

				}
			}

			@Override public void onNothingSelected(AdapterView<?> parent)
			{

			}
		});

		spinnerLimitation.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener()
				{
					@Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
					{
						// Unlike the status spinner, only a changed limit sends the update
						// broadcast.
						if (!isSelectedStatusOrLimitSameWithSharedPref(
								position, "openTaskLimit", 25, mLimitKeyValues)) {
							Intent intent = new Intent("ACTION_UPDATE_OPEN_TASK_LIST");
							intent.setPackage(NApplication.CONTEXT.getPackageName());
							mApplication.sendBroadcast(intent);
						}

						// SharedPreferences are immediately updated
						if (mSharedPreferences != null && mLimitKeyValues != null) {
							if (mLimitKeyValues.length > position) {
								mSharedPreferences.edit().putInt(OPEN_TASK_LIST_LIMIT,
										Integer.parseInt(mLimitKeyValues[position])).apply();
							}
						}
					}

					@Override public void onNothingSelected(AdapterView<?> parent)
					{

					}
				});
	}

	private void markCorrespondingAlarmsAsRead(MSGRecord rec) {

    	RecordsOwner ro = NApplication.CONTEXT.getRecordsOwner();
    	// Related alarms and escalations are found by the tapped record's job id.
    	java.util.List<MSGRecord> alarms = ro.getAlarmAndEscalations(rec.getJobId());
    	for (MSGRecord alarm : alarms) {
    		ro.markRecordRead(alarm.getNotificationID());
    	}
	}


    private void start()
    {
		FileSerialized recordsData = mApplication.getRecordsData();

		// Without records data, the list keeps its initial empty contents until an update
		// broadcast arrives.
		if (recordsData == null) {
			L.e("Not showing data: No recordsData yet.");
			return;
		}

		// Get open task list
		mOpenTasks = recordsData.getOpenClosedTaskList(
				mSharedPreferences.getInt(OPEN_TASK_LIST_STATUS, 1));
		applyAdapterToListView();
    }
    
    
    private void doColoringForHBA()
    {	
		Window window = getWindow();
		// The status bar colour set on the next line takes effect only while the window draws the
		// system bar backgrounds.
		window.addFlags( WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS );
		window.setStatusBarColor(ContextCompat.getColor(mApplication, R.color.Mobi_StatusBar_OpenTasks_HBA));
		mHeaderTableLayout.setBackgroundColor(ContextCompat.getColor(mApplication, R.color.Mobi_Header_OpenTasks_HBA));
		m_btnBack.setColor(Color.BLACK);
		m_tvTitle.setTextColor(Color.BLACK);
		// A zero radius removes any text shadow.
		m_tvTitle.setShadowLayer(0.0f, 0.0f, 0.0f, 0);
    }
    
    private void applyAdapterToListView()
    {
		// Skips the work when the list view has not been set up.
		if (mOpenTaskListView == null) {
			return;
		}

        // 1. ListView, 2. Adapter
    	final ListView lv = mOpenTaskListView;
    	
        // The adapter gets the list reference current at this moment. Because mOpenTasks is
        // reassigned on each reload, a new adapter is needed to show the new list.
        OpenTaskListAdapter mrla = new OpenTaskListAdapter(
        		mOpenTasks, getApplicationContext());
        
        lv.setAdapter(mrla); 
    }

	void doBindService() {
		Intent intent = new Intent(this, MobiService.class);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		// Set right after the call, whatever bindService returned.
		m_IsBound = true;
	}

	void doUnbindService() {
		if (m_IsBound) {
			unbindService(mConnection);
			m_IsBound = false;
		}
	}

	private final ServiceConnection mConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The cast expects MobiService to return its LocalBinder, which requires an in-process
			// binding.
			m_mobiService = ((MobiService.LocalBinder)service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			m_mobiService = null;
		}
	};

	public static boolean isPollingStarted() {
		return isPollingStarted;
	}

	public static void setPollingStarted(boolean pollingStarted) {
		OpenTasksActivity.isPollingStarted = pollingStarted;
	}
}
