/*
 * Shows the open or closed task list kept in the application settings, filtered by a status
 * spinner and a limit spinner whose choices are saved in shared preferences. Spinner changes
 * broadcast ACTION_UPDATE_OPEN_TASK_LIST. The receiver is registered only between onResume and
 * onPause; on that broadcast it rereads the list for the stored status and puts a fresh adapter on
 * the ListView. Resuming broadcasts a polling start and binds MobiService, and pausing unbinds it.
 * The back key or the X button broadcasts a polling stop, clears the RecordsActivity open-task
 * flag and finishes.
 */
package at.newvoice.mobicall;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import at.newvoice.mobicall.adapter.OpenTaskListAdapter;
import at.newvoice.mobicall.records.MSGRecord;

import ch.newvoice.mobicall.fragment.DetailFragment;
import ch.newvoice.mobicall.util.Utils;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.balysv.materialmenu.MaterialMenuView;

import java.util.Vector;

public class OpenTasksActivity extends OrientedActivity {
	/**
	 * Action names passed to Utils.broadCastAction: the start is sent on every resume and the stop
	 * when the screen is closed.
	 */
	public static final String OPEN_TASK_POLLING_START = "openTaskPollingStart";
	public static final String OPEN_TASK_POLLING_STOP = "openTaskPollingStop";
	/**
	 * Shared-preference keys for the chosen status and limit; every read falls back to 1 for
	 * status and 25 for limit when nothing is stored.
	 */
	public static final String OPEN_TASK_LIST_STATUS = "openTaskStatus";
	public static final String OPEN_TASK_LIST_LIMIT = "openTaskLimit";

	private DetailFragment m_detailFragment = null;
	private SharedPreferences mSharedPreferences = null;
	private Spinner mStatusSpinner = null;
	private Spinner mLimitSpinner = null;

	/**
	 * Status labels shown in the spinner, with their numeric values at the same index; the limit
	 * array serves as both label and value, so every limit entry must parse as an int.
	 */
	private String[] mStatusKeys = null, mStatusValues = null, mLimitKeyValues;
	/**
	 * Set when a bind was requested, so doUnbindService only unbinds after doBindService ran.
	 */
	private boolean m_IsBound;

	private MobiService m_mobiService;
	private Vector<MSGRecord> mOpenTasks;

	private ListView mOpenTaskListView;
	private OpenTaskListAdapter mOpenTaskListAdapter;

	private MaterialMenuView m_btnBack;

	private TextView m_tvTitle;

	private TableLayout mHeaderTableLayout;
	private NApplication mApplication;

	/**
	 * Static, so one flag is shared by all instances; it changes only through setPollingStarted.
	 */
	private static boolean isPollingStarted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.open_task_activity);
		mApplication = (NApplication) getApplication();
		mSharedPreferences = NApplication.getApplicationSharedPreferences();
		mStatusKeys = getResources().getStringArray(R.array.open_task_status_keys);
		mStatusValues = getResources().getStringArray(R.array.open_task_status_values);
		mLimitKeyValues = getResources().getStringArray(R.array.open_task_limit_key_and_values);
		// init needs the three arrays and the preferences loaded just above. It runs after
		// super.onCreate, so the status bar colour it sets replaces the one OrientedActivity sets.
		init();
	}

	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Receiver and service are released here and taken again in onResume, so list reloads only
		// happen while the screen is in front.
		unregisterReceiver(receiver);
		doUnbindService();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sent on every resume, including returns from DetailActivity, while the stop is sent only
		// when the screen is closed.
		Utils.broadCastAction(OPEN_TASK_POLLING_START);
		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_UPDATE_OPEN_TASK_LIST");
		registerReceiver(receiver, filter);
		doBindService();
	}

	@Override
	public void onBackPressed() {
		// Finishes without calling super; the X button in init runs the same three steps.
		Utils.broadCastAction(OPEN_TASK_POLLING_STOP);
		RecordsActivity.setShowingOpenTaskList(false);
		finish();
	}

	private void init() {
		m_tvTitle = findViewById(R.id.tv_title);
		m_tvTitle.setText(R.string.menu_open_task_list);
		mOpenTaskListView = findViewById(R.id.records_message_list);
		// The first list uses the stored status, or 1 when none has been saved.
		mOpenTasks = mApplication.getSettings().getOpenClosedTaskList(
				mSharedPreferences.getInt(OPEN_TASK_LIST_STATUS, 1));
		applyAdapterToListView();

		mOpenTaskListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				MSGRecord record = (MSGRecord) parent.getItemAtPosition(position);
				// Only records flagged as open-task items with type 5 react; taps on other rows
				// are ignored.
				if (record.isOpenTaskListItem() && record.getType() == 5) {
					// With no detail fragment, the record opens in DetailActivity, identified by
					// its notification id. Otherwise the fragment is reset, shown and filled in
					// place, and the position is stored globally.
					if (m_detailFragment == null) {
						Intent intent = new Intent(OpenTasksActivity.this, DetailActivity.class);
						intent.putExtra("MSGRESPONSE", record.getNotificationID());
						intent.putExtra("IS_OPEN_TASK", true);
						startActivity(intent);
					} else {
						m_detailFragment.initValues();
						m_detailFragment.setVisibility(View.VISIBLE);
						NApplication.RECORD_LIST_SELECTED_POS = position;
						m_detailFragment.updateDetail(record);
					}
				}
			}
		});

		m_btnBack = findViewById(R.id.btn_drawer_open);

		// The menu icon is drawn as an X and acts as a close button.
		m_btnBack.setIconState(MaterialMenuDrawable.IconState.X);
		m_btnBack.setVisibility(View.VISIBLE);
		m_btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Utils.broadCastAction(OPEN_TASK_POLLING_STOP);
				RecordsActivity.setShowingOpenTaskList(false);
				finish();
			}
		});
		findViewById(R.id.btn_head_newvoice).setVisibility(View.GONE);

		mHeaderTableLayout = findViewById(R.id.header_master_layout);

		doColoringForHBA();

		mStatusSpinner = findViewById(R.id.spinner_open_task_status);
		mLimitSpinner = findViewById(R.id.spinner_open_task_limit);

		ArrayAdapter<String> statusAdapter = new ArrayAdapter<>(this,
				R.layout.support_simple_spinner_dropdown_item, mStatusKeys);
		ArrayAdapter<String> limitAdapter = new ArrayAdapter<>(this,
				R.layout.support_simple_spinner_dropdown_item, mLimitKeyValues);

		mStatusSpinner.setAdapter(statusAdapter);
		mLimitSpinner.setAdapter(limitAdapter);
		// Each spinner starts at the index whose numeric value matches the stored preference, or
		// at index 0 when none does.
		mStatusSpinner.setSelection(applySharedPrefStatusToSpinner(OPEN_TASK_LIST_STATUS, 1, mStatusValues));
		mLimitSpinner.setSelection(applySharedPrefStatusToSpinner(OPEN_TASK_LIST_LIMIT, 25, mLimitKeyValues));

		mStatusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Broadcasts here only when the chosen value differs from the stored one. The
				// value is then saved, and a second broadcast follows in every case.
				if (!isSelectedStatusOrLimitSameWithSharedPref(position, OPEN_TASK_LIST_STATUS, 1, mStatusValues)) {
					Intent intent = new Intent("ACTION_UPDATE_OPEN_TASK_LIST");
					mApplication.sendBroadcast(intent);
				}
				if (mSharedPreferences != null && mStatusValues != null && mStatusValues.length > position) {
					mSharedPreferences.edit().putInt(OPEN_TASK_LIST_STATUS, Integer.parseInt(mStatusValues[position])).apply();
				}
				Intent intent = new Intent("ACTION_UPDATE_OPEN_TASK_LIST");
				mApplication.sendBroadcast(intent);
				// Position 0 titles the screen as open tasks and position 1 as closed tasks; any
				// other position leaves the title as it was.
				if (position == 0) {
					m_tvTitle.setText(R.string.menu_open_task_list);
				} else if (position == 1) {
					m_tvTitle.setText(R.string.open_task_list_closed_tasks);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});


		mLimitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The limit is saved here, but the title is not changed.
				if (!isSelectedStatusOrLimitSameWithSharedPref(position, OPEN_TASK_LIST_LIMIT, 25, mLimitKeyValues)) {
					Intent intent = new Intent("ACTION_UPDATE_OPEN_TASK_LIST");
					mApplication.sendBroadcast(intent);
				}
				if (mSharedPreferences != null && mLimitKeyValues != null && mLimitKeyValues.length > position) {
					mSharedPreferences.edit().putInt(OPEN_TASK_LIST_LIMIT, Integer.parseInt(mLimitKeyValues[position])).apply();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Replaces the status bar colour set by OrientedActivity and gives the header the open-task
	 * colour, with a black, shadowless icon and title. m_btnBack and m_tvTitle must already be
	 * found, so init calls this after looking them up.
	 */
	private void doColoringForHBA() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(ContextCompat.getColor(mApplication, R.color.Mobi_StatusBar_OpenTasks_HBA));
		}

		mHeaderTableLayout.setBackgroundColor(ContextCompat.getColor(mApplication, R.color.Mobi_Header_OpenTasks_HBA));
		m_btnBack.setColor(Color.BLACK);
		m_tvTitle.setTextColor(Color.BLACK);
		m_tvTitle.setShadowLayer(0, 0, 0, 0);
	}
	
	/**************************************************************
	 * receiver: reloads the task list when it was updated
	 **************************************************************/
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				// Rereads the list for the status now stored and rebuilds the adapter.
				if (action.equals("ACTION_UPDATE_OPEN_TASK_LIST")) {
					// read opentasks from settings
					mOpenTasks = mApplication.getSettings().getOpenClosedTaskList(
							mSharedPreferences.getInt(OPEN_TASK_LIST_STATUS, 1));
					// A new adapter is set before notifyDataSetChanged, so the notify acts on the
					// adapter just created.
					applyAdapterToListView();
					((OpenTaskListAdapter) mOpenTaskListView.getAdapter()).notifyDataSetChanged();
				}
			}
		}
	};

	private void applyAdapterToListView() {
		// Does nothing until init has found the ListView.
		if (mOpenTaskListView != null) {
			mOpenTaskListAdapter = new OpenTaskListAdapter(mOpenTasks,
					getApplicationContext());
			mOpenTaskListView.setAdapter(mOpenTaskListAdapter);
		}
	}

	/**
	 * Linear search over the value array. With values {"10","25","50"} and 25 stored, it returns
	 * 1. Missing preferences or no match give 0, and a non-numeric entry throws
	 * NumberFormatException.
	 */
	private int applySharedPrefStatusToSpinner(String sharedPrefKey, int defaultSharedPrefValue, String[] arrayToSearch) {
		if (mSharedPreferences != null) {
			int statusFromSharedPref = mSharedPreferences.getInt(sharedPrefKey, defaultSharedPrefValue);
			for (int i = 0; i < arrayToSearch.length; i++) {
				int intValue = Integer.parseInt(arrayToSearch[i]);
				if (intValue == statusFromSharedPref) {
					return i;
				}
			}
		}
		return 0;
	}

	/**
	 * True only when position lies inside the array and its parsed value equals the stored value,
	 * or the default when none is stored. An out-of-range position or missing preferences count as
	 * different.
	 */
	private boolean isSelectedStatusOrLimitSameWithSharedPref(int position, String sharedPrefKey, int defaultSharedPrefValue, String[] arrayToSearch) {
		if (mSharedPreferences != null) {
			int statusFromSharedPref = mSharedPreferences.getInt(sharedPrefKey, defaultSharedPrefValue);
			if (arrayToSearch.length > position) {
				if (Integer.parseInt(arrayToSearch[position]) == statusFromSharedPref) {
					return true;
				}
			}
		}
		return false;
	}

	void doBindService() {
		// m_IsBound is set whatever bindService returns.
		bindService(new Intent(this, MobiService.class), mConnection, Context.BIND_AUTO_CREATE);
		m_IsBound = true;
	}

	void doUnbindService() {
		if (m_IsBound) {
			unbindService(mConnection);
			m_IsBound = false;
		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service reference is held while bound and set to null if the connection drops.
			m_mobiService = ((MobiService.LocalBinder) service).getService();
		}
		public void onServiceDisconnected(ComponentName className) {
			m_mobiService = null;
		}
	};

    public static boolean isPollingStarted() {
        return isPollingStarted;
    }

    public static void setPollingStarted(boolean pollingStarted) {
        isPollingStarted = pollingStarted;
    }

}
