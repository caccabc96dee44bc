/*
 * Shows message records as swipeable detail pages in a ViewPager, starting at the record whose
 * notification id arrives as an intent extra. onCreate calls init, which loads the saved records,
 * finds the current record and its index, and decides which list the pager shows: open tasks,
 * escalations or ordinary records. The page listener, the pager adapter and deleteRecord all read
 * that same list through isOpenTaskList, mIsEscalation and mCurrentPosition. With the special HBA
 * features on, onCreate then confirms an unread record by queuing an empty response for sending. A
 * receiver registered in onResume and removed in onPause refreshes the pager, and onDestroy
 * broadcasts an escalation refresh.
 */
package at.newvoice.mobicall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.newvoice.mobicall.dialogs.ADialog;
import at.newvoice.mobicall.records.MSGRecord;
import at.newvoice.mobicall.records.MSGResponse;

import ch.newvoice.mobicall.fragment.DetailFragment;
import ch.newvoice.mobicall.log.Log;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.balysv.materialmenu.MaterialMenuView;

public class DetailActivity extends FullScreenActivity
{
	/**
	 * Intent extra keys. init reads EXTRA_MSGRESPONSE_ID as an int notification id and
	 * EXTRA_IS_OPEN_TASK as the flag that selects the open-task list.
	 */
	public static final String EXTRA_MSGRESPONSE_ID = "MSGRESPONSE";
	public static final String EXTRA_NO_TIMEOUT = "NOTIMEOUT";
	public static final String EXTRA_IS_OPEN_TASK = "IS_OPEN_TASK";

	private ViewPager mPager;
	private PagerAdapter mPagerAdapter;

	//this flag is used to identify, if the user is looking at open task details.
	//It's used in the ScreenSlidePagerAdapter class to display the correct list of records!
	private boolean isOpenTaskList = false;

	private NApplication m_application;

	private MobiService m_mobiService;

	private RelativeLayout m_lHeaderLayout;
	private ImageButton m_btnDelete;
	private MaterialMenuView m_btnBack;
	private TextView m_tvTitle;
	private TableLayout mHeaderTableLayout;

	/**
	 * True when the current record is an escalation. getRecordAtPosition, the adapter's getCount
	 * and deleteRecord then use the escalation list instead of the ordinary records.
	 */
	private boolean mIsEscalation;

	/**
	 * Index of the shown page within the list chosen by init. It starts at -1 and is replaced by
	 * init and by every page selection, and deleteRecord removes the entry at this index.
	 */
	private int mCurrentPosition = -1;

	/**
	 * Record matching the notification id. When none is found, init finishes the activity before
	 * the pager gets an adapter.
	 */
	private MSGRecord currentRecord;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A window feature must be requested before setContentView, so this call has to stay above
		// it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setTitle(getString(R.string.app_title));
		setContentView(R.layout.detail);

		m_application = (NApplication) getApplication();
		// The service can be null here, so every use below checks it first.
		m_mobiService = NReceiver.getMobiService();

		mPager = findViewById(R.id.pager);
		mPager.setPageTransformer(true, new ZoomOutPageTransformer());

		mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int i, float v, int i1)
			{
			}

			@Override
			public void onPageSelected(int i)
			{
				// Stored so that a later delete targets the page now on screen. The title is read
				// from the same list the adapter shows.
				mCurrentPosition = i;
				if(isOpenTaskList)
					setTitle((MSGRecord) m_application.getSettings().getOpenClosedTaskList(NApplication.getApplicationSharedPreferences().getInt("openTaskStatus",1)).get(i));
				else
					setTitle(getRecordAtPosition(i));
			}

			@Override
			public void onPageScrollStateChanged(int i)
			{
			}
		});

		//Only portrait is used here:
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// init has to run before setCurrentItem, because it attaches the adapter and sets
		// mCurrentPosition.
		init();

		mPager.setCurrentItem(mCurrentPosition);

		// Auto-confirmation of an unread record with HBA features on. Ringing and vibration stop
		// first, and if no server is connected the method returns with the record left unread.
		if(ch.newvoice.mobicall.util.Utils.areSpecialHBAFeaturesEnabled() && currentRecord != null && currentRecord.isUnreaded()){
			if(m_mobiService != null)
			{
				m_mobiService.stopRingandVibration();
				if(!m_mobiService.isConnectedToAnyServer())
				{
					Toast toast = Toast.makeText(getApplicationContext(), R.string.records_menu_launchalarm_error_connect, Toast.LENGTH_SHORT);
					toast.show();
					return;
				}
			}

			//We generate an empty message to send as response
			MSGResponse response = new MSGResponse();
			response.RESPONSE_MSG = "";
			response.RESPONSE_STATUS = 1;
			response.RESPONSE_TIME = System.currentTimeMillis();
			response.RESPONSE_STATUS_TYPE = currentRecord.getLastResponse().RESPONSE_STATUS_TYPE;

			//If user wants to confirm an unread record, we save the changes made.
			currentRecord.addResponseMSG(response);

			//After he confirms the originating record, we tell the app that it's now been read.
			currentRecord.setUnreaded(false);

			// The response, the read flag and the status type are all changed before the single
			// saveFiles call, so they are written together.
			currentRecord.setStatus_type("O");

			//Finally, we save the data
			m_application.saveFiles();

			//The conveyed response is queued and sent by the outgoing process
			NApplication.OUTGOING_Q.add(currentRecord);
			// With no service the record stays in OUTGOING_Q without starting the outgoing process
			// here.
			if(m_mobiService != null)
				m_mobiService.startOutgoingProcess();
		}
	}

	/**
	 * Loads files, gets the records to display and creates master adapter for ListView and
	 * fragments for ViewPager.
	 */
	public void init()
	{
		//Get all our records first!
		m_application.loadFiles(false);

		Bundle bundle = getIntent().getExtras();

		int notificationId = -1;

		if(bundle != null)
		{
			// Bundle.getInt returns 0 for a missing key, so the -1 check below only catches
			// intents that carry no extras at all.
			notificationId = bundle.getInt(EXTRA_MSGRESPONSE_ID);
			isOpenTaskList = bundle.getBoolean(EXTRA_IS_OPEN_TASK,false);
		}

		if(notificationId != -1)
		{
			//Successfully received msgResponse
			if(isOpenTaskList)
				currentRecord = m_application.getOpenTaskByNotificationID(notificationId);
			else
				currentRecord = m_application.getRecordByNotificationID(notificationId);

			if(currentRecord != null)
			{
				if(isOpenTaskList)
				{
					// Open tasks use their own index lookup. Escalations are looked up by the
					// record object, and other records by the id.
					mCurrentPosition = m_application.getOpenTaskIndexNotificationID(notificationId);
				}
				else
				{
					if(currentRecord.isEscalation())
					{
						int position = m_application.getIndexOfEscalationByNotificationID(currentRecord);
						mIsEscalation = true;
						mCurrentPosition = position;
					}
					else
					{
						int position = m_application.getIndexNotificationID(notificationId);
						mIsEscalation = false;
						mCurrentPosition = position;
					}
				}
			}
			else
			{
				Log.e("MCALL","Finishing DetailActivity because currentRecord was null!");
				finish();
				return;
			}

			// The adapter is created only after isOpenTaskList, mIsEscalation and currentRecord
			// are set, because getCount and getItem read them.
			mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
			mPager.setAdapter(mPagerAdapter);

			m_lHeaderLayout = findViewById(R.id.include);
			m_btnDelete = findViewById(R.id.btn_head_delete);
			// Open tasks get no delete button, and onOptionsItemSelected skips deletion for them
			// as well.
			if(isOpenTaskList)
			{
				m_btnDelete.setVisibility(View.GONE);
			}
			else
			{
				m_btnDelete.setVisibility(View.VISIBLE);
			}
			m_btnDelete.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					deleteRecord();
				}
			});

			findViewById(R.id.btn_head_newvoice).setVisibility(View.GONE);
			m_btnBack = findViewById(R.id.btn_drawer_open);
			// The drawer button becomes an X-shaped close control that finishes the activity.
			m_btnBack.setIconState(MaterialMenuDrawable.IconState.X);
			m_btnBack.setVisibility(View.VISIBLE);
			m_btnBack.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					finish();
				}
			});
			m_tvTitle = findViewById(R.id.tv_title);

			// Sets the header title from a fresh lookup of the record for this notification id.
			if(isOpenTaskList)
				setTitle(m_application.getOpenTaskByNotificationID(notificationId));
			else
				setTitle(m_application.getRecordByNotificationID(notificationId));

			// If we're looking at a report, we make sure to set it as readed.
			if(currentRecord.getType() == 4)
				currentRecord.setUnreaded(false);

			mHeaderTableLayout = findViewById(R.id.header_master_layout);

			// The colour scheme depends on RecordsActivity's static list state as well as on the
			// record type. Any other combination keeps the layout's own colours.
			if (ch.newvoice.mobicall.util.Utils.areSpecialHBAFeaturesEnabled() && RecordsActivity.isShowingOpenTaskList() && this.currentRecord.getType() == 5)
				doColoringForHBA("open_task_details");
			else if(ch.newvoice.mobicall.util.Utils.areSpecialHBAFeaturesEnabled() && !RecordsActivity.isShowingOpenTaskList())
				doColoringForHBA("general_details");
		}
		else
		{
			//Invalid values
			Log.e("MCALL","Finishing DetailActivity because notificationID was -1!");
			finish();
		}
	}

	/**
	 *
	 * @param whatScreenWeAre accepts a string that represents the current screen.
	 * "open_task_details" applies the open task coloring scheme, "general_details" the light blue one.
	 * Any other value keeps the coloring already set by the xml layout definition.
	 */
	private void doColoringForHBA(String whatScreenWeAre)
	{
		if(whatScreenWeAre != null)
		{

			switch(whatScreenWeAre)
			{
				case "open_task_details":
				{
					// Status bar colouring needs API 21 or later, so older devices only get the
					// header background.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					{
						Window window = this.getWindow();
						window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
						window.setStatusBarColor(ContextCompat.getColor(m_application, R.color.Mobi_StatusBar_OpenTasks_HBA));
					}
					mHeaderTableLayout.setBackgroundColor(ContextCompat.getColor(m_application, R.color.Mobi_Header_OpenTasks_HBA));

					//Finally, black text color
					m_btnBack.setColor(Color.BLACK);
					// The open-task scheme also turns the title and back icon black and removes
					// the title's shadow.
					m_tvTitle.setTextColor(Color.BLACK);

					//Fix the shadow layer
					m_tvTitle.setShadowLayer(0,0,0,0);

					break;
				}
				case "general_details":
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					{
						Window window = this.getWindow();
						window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
						window.setStatusBarColor(ContextCompat.getColor(m_application, R.color.Mobi_LightBlue_StatusBar_HBA));
					}
					mHeaderTableLayout.setBackgroundColor(ContextCompat.getColor(m_application, R.color.Mobi_LightBlue_Header_HBA));
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful result for request code 2 that carries a URI is handed to
		// DetailFragment through its static setter, and any other result is ignored.
		if(requestCode == 2 && resultCode == RESULT_OK && data != null && data.getData() != null)
		{
			Log.d("DEBUG", "Picture Uri Data string: " + data.getDataString());
			DetailFragment.setPictureFileUri(data.getData());
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		try
		{
			IntentFilter intentFilter;
			intentFilter = new IntentFilter("at.newvoice.mobicall.INTENT_ACTION_NOTIFY_PAGER_ADAPTER_DATA_CHANGED");
			// Registered on every resume and unregistered again in onPause.
			registerReceiver(receiver, intentFilter);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		try
		{
			// This throws IllegalArgumentException when registration in onResume failed, which is
			// caught and logged here.
			unregisterReceiver(receiver);
		}
		catch(IllegalArgumentException e)
		{
			Log.e("MCALL", "Could not unregister receiver because it was not registered before!");
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		//After finishing the DetailActivity, send a broadcast so that listeners refresh their escalations.
		Intent action = new Intent("NV_MESAGE_RECORDS_REFRESH_ESCALATIONS");
		// Sent on every destroy, including the early finishes from init and after a delete.
		sendBroadcast(action);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        menu.setQwertyMode(true);

        // Item id 0 is the id that onOptionsItemSelected handles as delete.
        MenuItem mnu1 = menu.add(0, 0, Menu.NONE, getString(R.string.records_menu_remove_one));
        mnu1.setIcon(android.R.drawable.ic_menu_delete);
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		switch(id)
		{
			case 0:
			{
				// Open tasks are not deleted here, matching the hidden header delete button.
				if(!isOpenTaskList)
					deleteRecord();
				return true;
			}
			default:
				break;
		}

		return false;
	}

	private void deleteRecord()
	{
		String pButtonYes =  getResources().getString(R.string.detail_trash_dialog_yes);
		String pButtonNo =  getResources().getString(R.string.detail_trash_dialog_no);

		// Asks for confirmation first. Only the yes button removes anything.
		final ADialog aDialogDelete = new ADialog(this);
		aDialogDelete.setTitle(getString(R.string.detail_trash_dialog_title));
		aDialogDelete.setMessage(getString(R.string.detail_trash_dialog_message));
		aDialogDelete.setType(ADialog.Type.question);
		aDialogDelete.setIcon(R.drawable.trash);
		aDialogDelete.setButton(pButtonYes, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Removes by mCurrentPosition from the escalation list or from the ordinary
				// records. Open tasks never reach this code, because both delete paths exclude
				// them.
				if(mIsEscalation)
				{
					m_application.getSettings().removeEscalation(mCurrentPosition);
				}
				else
				{
					Log.v("MCALL", "User removed record: " + m_application.getSettings().getRecord(mCurrentPosition).toString());
					m_application.getSettings().removeRecord(mCurrentPosition);
				}

				// The removal is saved before the activity finishes. onDestroy then broadcasts the
				// escalation refresh.
				m_application.saveFiles();
				DetailActivity.this.finish();
				aDialogDelete.dismiss();
			}
		});
		aDialogDelete.setButton2(pButtonNo, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				aDialogDelete.dismiss();
			}
		});
		aDialogDelete.show();
	}

	@Override
	public void onBackPressed()
	{
		finish();
	}

	/**
	 * Sets the inherited full-screen flag, applies it, and hides the header while full screen is
	 * on. m_lHeaderLayout is only assigned in init after a record is found.
	 */
	public void goFullScreen(boolean n)
	{
		m_bFullScreen = n;
		setFullScreenProperty();

		if(m_bFullScreen)
		{
			m_lHeaderLayout.setVisibility(View.GONE);
		}
		else
		{
			m_lHeaderLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The title view is looked up here when init has not assigned it yet. Without HBA, types 3, 1
	 * and 4 get the task, alert and report titles. Type 5 shows closed when its open-task status
	 * is 0 and opened otherwise. With HBA, every type other than 5 gets the alert title, so a type
	 * 4 report shows alert. Without HBA, any other type leaves the text unchanged.
	 */
	private void setTitle(MSGRecord record)
	{
		if(m_tvTitle == null)
		{
			m_tvTitle = findViewById(R.id.tv_title);
		}

		boolean HBA_ON = ch.newvoice.mobicall.util.Utils.areSpecialHBAFeaturesEnabled();

		if(record.getType() == 3 && !HBA_ON)
		{
			m_tvTitle.setText(getString(R.string.records_head_title_task));
		}
		else if(record.getType() == 1 && !HBA_ON)
		{
			m_tvTitle.setText(getString(R.string.records_head_title_alert));
		}
		else if(record.getType() == 4 && !HBA_ON)
		{
			m_tvTitle.setText(getString(R.string.report));
		}
		else if(record.getType() == 5)
		{
			if(record.getOpenTaskStatus() == 0)
				m_tvTitle.setText(R.string.open_task_closed);
			else
				m_tvTitle.setText(R.string.open_task_opened);
		}
		else if (HBA_ON)
		{
			m_tvTitle.setText(getString(R.string.records_head_title_alert));
		}
	}

	/**
	 * Maps a pager index to a record in either the escalation list or the ordinary record list,
	 * according to mIsEscalation.
	 */
	private MSGRecord getRecordAtPosition(int position)
	{
		if(mIsEscalation)
			return m_application.getSettings().getEscalatedRecord(position);
		else
			return m_application.getSettings().getRecord(position);
	}

    /**
     * This adapter creates view to swipe
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter
	{
        ScreenSlidePagerAdapter(FragmentManager fm)
		{
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
		{
            // Builds a new fragment for each requested page and gives it its record and the
            // service, which may be null.
            DetailFragment detailFragment = new DetailFragment();
			//We give different record types to the single detailFragment instances to consume!
			if(isOpenTaskList)
			{
				// The open-task filter comes from the "openTaskStatus" preference with a default
				// of 1. onPageSelected and getCount read the same key, so all three see the same
				// list.
				int filter = NApplication.getApplicationSharedPreferences().getInt("openTaskStatus", 1);
				detailFragment.setRecord((MSGRecord) m_application.getSettings().getOpenClosedTaskList(filter).get(position));
			}
			else
				detailFragment.setRecord(getRecordAtPosition(position));

			detailFragment.setMobiService(m_mobiService);
			return detailFragment;
        }

		@Override
		public int getCount()
		{
			// The count comes from the same list choice as getItem: the filtered open tasks, the
			// active escalations for currentRecord, or the total number of records.
			if(isOpenTaskList)
				return m_application.getSettings().getOpenClosedTaskList(NApplication.getApplicationSharedPreferences().getInt("openTaskStatus",1)).size();
			else if (mIsEscalation)
				return m_application.getSettings().getActiveEscalation(currentRecord).size();
			else
				return m_application.getSettings().getTotalRecords();

		}
    }

	/**
	 * Receiver that refreshes the pager when its data has changed
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if(action != null)
			{
				switch(action)
				{
					case "at.newvoice.mobicall.INTENT_ACTION_NOTIFY_PAGER_ADAPTER_DATA_CHANGED":
					{
						// mPagerAdapter is null when init finished early, so the refresh is
						// skipped in that case.
						if(mPagerAdapter != null)
							mPagerAdapter.notifyDataSetChanged();


						break;
					}
				}
			}
		}
	};

	private class ZoomOutPageTransformer implements ViewPager.PageTransformer
	{
		private static final float MIN_SCALE = 0.85f;
		private static final float MIN_ALPHA = 0.5f;

		/**
		 * position is the page's offset from the centre, where 0 is centred and ±1 is one full
		 * page to either side. Pages within one page of the centre are shrunk towards MIN_SCALE
		 * and faded towards MIN_ALPHA. For example, at position 0.1 the scale is max(0.85, 0.9) =
		 * 0.9 and the alpha is 0.5 + (0.05 / 0.15) × 0.5 ≈ 0.67. From position 0.15 outwards the
		 * scale stays at 0.85 and the alpha at 0.5.
		 */
		public void transformPage(View view, float position)
		{
			int pageWidth = view.getWidth();
			int pageHeight = view.getHeight();

			if(position < -1)
			{ // [-Infinity,-1)
				// This page is way off-screen to the left.
				view.setAlpha(0);

			}
			else if(position <= 1)
			{ // [-1,1]
				// Modify the default slide transition to shrink the page as well
				float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
				float vertMargin = pageHeight * (1 - scaleFactor) / 2;
				float horzMargin = pageWidth * (1 - scaleFactor) / 2;
				// This shifts the shrunk page back towards the centre. For a 1000×1600 page at
				// scale 0.9, horzMargin is 50 and vertMargin is 80, so a page at a positive
				// position moves by -50 + 40 = -10.
				if(position < 0)
				{
					view.setTranslationX(horzMargin - vertMargin / 2);
				}
				else
				{
					view.setTranslationX(-horzMargin + vertMargin / 2);
				}

				// Scale the page down (between MIN_SCALE and 1)
				view.setScaleX(scaleFactor);
				view.setScaleY(scaleFactor);

				// Fade the page relative to its size.
				view.setAlpha(MIN_ALPHA +
						(scaleFactor - MIN_SCALE) /
								(1 - MIN_SCALE) * (1 - MIN_ALPHA));

			}
			else
			{ // (1,+Infinity]
				// This page is way off-screen to the right.
				view.setAlpha(0);
			}
		}
	}
}
