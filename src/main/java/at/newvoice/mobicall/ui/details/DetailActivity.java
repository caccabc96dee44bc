/*
 * Shows message records as swipeable detail pages, opened from an intent that carries a
 * notification ID and an open-task flag. init finds the record and its index in one of three
 * lists: open tasks filtered by the stored "openTaskStatus" preference, the active escalations, or
 * all records. It then builds a ScreenSlidePagerAdapter over that same list and sets up the
 * header. The page listener, the adapter and deleteRecord all read isOpenTaskList, mIsEscalation
 * and mCurrentPosition, so init must set these before it creates the adapter. Data refreshes
 * arrive through a broadcast receiver, registered in onResume and unregistered in onPause, and
 * through the records listener, added in onStart and removed in onStop; both call
 * notifyDataSetChanged.
 */
package at.newvoice.mobicall.ui.details;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import at.newvoice.mobicall.MobiService;
import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.NReceiver;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.data.records.IRecordsListener;
import at.newvoice.mobicall.dialogs.ADialog;
import at.newvoice.mobicall.file.FileSerialized;
import at.newvoice.mobicall.records.MSGRecord;
import at.newvoice.mobicall.ui.FullScreenActivity;
import at.newvoice.mobicall.ui.records.RecordsActivity;

import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.util.Utils;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.balysv.materialmenu.MaterialMenuView;

public class DetailActivity extends FullScreenActivity implements IRecordsListener
{
    /**
     * Int extra holding the notification ID. init fails only when the extras bundle is null,
     * because the ID then stays -1. A bundle without this key yields 0 from getInt, and 0 is
     * looked up like any other ID.
     */
    public static final String EXTRA_MSG_NOTIFICATION_ID = "MSGRESPONSE";
    /**
     * Boolean extra that selects open-task mode; it defaults to false when absent.
     */
    public static final String EXTRA_IS_OPEN_TASK = "IS_OPEN_TASK";

    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    /**
     * Index of the visible page, set by init and by every page selection. deleteRecord removes the
     * record at this index, so it follows swipes rather than the record the activity was opened
     * for.
     */
    private int mCurrentPosition = -1;
    /**
     * When true, the pager counts and fetches from the active escalations of mCurrentRecord
     * instead of all records; deletion then uses the escalation list too.
     */
    private boolean mIsEscalation;
    private MSGRecord mCurrentRecord;
    /**
     * Only overwritten when an intent carries extras, so a reused activity keeps the previous mode
     * if a new intent has none.
     */
    private boolean isOpenTaskList = false;
    private NApplication mApplication;
    private RelativeLayout mHeaderLayout;
    private MaterialMenuView m_btnBack;
    private MobiService mMobiService;
    private TextView m_tvTitle;
    private TableLayout mHeaderTableLayout;

    @Override public void onBackPressed()
    {
        finish();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // Request code 2 carries a picked picture. Its URI goes to DetailFragment through a static
        // setter, and only when the result is OK and the intent has a data URI.
        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                if (imageReturnedIntent != null) {
                    if (imageReturnedIntent.getData() != null) {
                        L.d("Picture Uri Data string: " + imageReturnedIntent.getDataString());
                        DetailFragment.setPictureFileUri(imageReturnedIntent.getData());
                    }
                }
            }
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.setTitle(this.getString(R.string.app_title));
        this.setContentView(R.layout.detail);

        // Show the activity above the lockscreen
        Window mainWindow = this.getWindow();
        // These flags let the detail appear over the lock screen and wake and keep the screen on
        // while it is shown.
        mainWindow.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        mainWindow.addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        mApplication = (NApplication) this.getApplication();
        // The service is fetched once here and handed to every fragment the adapter creates.
        mMobiService = NReceiver.getMobiService();

        // Set up the ViewPager.
        mPager = (ViewPager) this.findViewById(R.id.pager);
        mPager.setPageTransformer(true, new ZoomOutPageTransformer());

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override public void onPageScrollStateChanged(int state)
            {
            }

            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            // The title is recomputed from the same list the adapter uses. Open-task mode rereads
            // the filter preference here, so titles stay aligned with pages only while that
            // preference is unchanged.
            @Override public void onPageSelected(int position)
            {
                mCurrentPosition = position;

                if (isOpenTaskList)
                {
                    // A filter of 1 is used when the preference was never stored.
                    int filter = NApplication.getApplicationSharedPreferences().getInt("openTaskStatus", 1);
                    MSGRecord openTask = mApplication.getRecordsData().getOpenClosedTaskList(filter).get(position);
                    setTitle(openTask);
                }
                else
                {
                    setTitle(getRecordAtPosition(position));
                }
            }
        });

        boolean isInitialised = init(this.getIntent());

        if(!isInitialised)
        {
            L.e("DetailActivity could not init from onCreate. Finishing right away.");
            this.finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // A reused activity may come back while the screen is off or locked, so the wake and
        // lock-screen flags are applied again before init rebuilds the pager for the new record.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        boolean isInitialised = init(intent);

        if(!isInitialised)
        {
            L.e("DetailActivity could not init from onNewIntent. Finishing right away.");
            this.finish();
        }
    }

    /**
     * Returns false when no ID arrived or no record matches it; both callers then finish the
     * activity. Each successful call replaces the adapter, so a new intent resets the pager to the
     * new record.
     */
    public boolean init(Intent intent)
    {
        int notificationId = -1;

        Bundle extras = intent.getExtras();
        if(extras != null)
        {
            notificationId = extras.getInt(EXTRA_MSG_NOTIFICATION_ID);
            isOpenTaskList = extras.getBoolean(EXTRA_IS_OPEN_TASK, false);
        }

        if(notificationId == -1)
        {
            L.e("Finishing DetailActivity because notificationID was -1!");
            return false;
        }

        if(isOpenTaskList)
        {
            mCurrentRecord = mApplication.getOpenTaskByNotificationID(notificationId);
        }
        else
        {
            mCurrentRecord = mApplication.getRecordByNotificationID(notificationId);
        }

        if(mCurrentRecord == null)
        {
            L.e("Finishing DetailActivity because currentRecord was null!");
            return false;
        }

        // The index must belong to the list the adapter will page over. For an escalation this is
        // its index among the escalations, matching getCount and getRecordAtPosition.
        if(isOpenTaskList)
        {
            mCurrentPosition = mApplication.getOpenTaskIndexNotificationID(notificationId);
        }
        else
        {
            if (mCurrentRecord.isEscalation())
            {
                mCurrentPosition = mApplication.getIndexOfEscalationByNotificationID(mCurrentRecord);
                mIsEscalation = true;
            }
            else
            {
                mCurrentPosition = mApplication.getIndexNotificationID(notificationId);
                mIsEscalation = false;
            }
        }

        L.i("Scrolling to index " + mCurrentPosition + " to focus on " + mCurrentRecord);

        // The adapter is created only after the mode fields and position are set, because getCount
        // and getItem read them on first layout.
        mPagerAdapter = new ScreenSlidePagerAdapter(this.getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.setCurrentItem(mCurrentPosition);

        mHeaderLayout = findViewById(R.id.include);

        final ImageButton headerDeleteButton = findViewById(R.id.btn_head_delete);
        // Open tasks cannot be deleted from this screen; the options menu applies the same rule.
        if (isOpenTaskList)
        {
            headerDeleteButton.setVisibility(View.GONE);
        }
        else
        {
            headerDeleteButton.setVisibility(View.VISIBLE);
        }
        headerDeleteButton.setOnClickListener(v -> deleteRecord());

        // Remove the "connected" symbol from the header
        findViewById(R.id.connected_icon).setVisibility(View.GONE);

        m_btnBack = findViewById(R.id.btn_drawer_open);
        m_btnBack.setIconState(MaterialMenuDrawable.IconState.X);
        m_btnBack.setVisibility(View.VISIBLE);
        m_btnBack.setOnClickListener(v -> finish());

        m_tvTitle = (TextView) findViewById(R.id.tv_title);

        if(isOpenTaskList)
        {
            // This repeats the lookup that produced mCurrentRecord, so the title matches the
            // record the pager focuses on.
            setTitle(mApplication.getOpenTaskByNotificationID(notificationId));
        }
        else
        {
            setTitle(mApplication.getRecordByNotificationID(notificationId));
        }

        // Mark the record as read
        if (mCurrentRecord.getType() == 4)
        {
            mApplication.getRecordsOwner().markRecordRead(mCurrentRecord.getNotificationID());
        }

        mHeaderTableLayout = findViewById(R.id.header_master_layout);

        // HBA
        if (Utils.areSpecialHBAFeaturesEnabled() && RecordsActivity.isShowingOpenTaskList()
                && mCurrentRecord.getType() == 5)
        {
            // Detail screen of an open task
            doColoringForHBA("open_task_details");
        }
        else if (Utils.areSpecialHBAFeaturesEnabled() && !RecordsActivity.isShowingOpenTaskList())
        {
            doColoringForHBA("general_details");
        }

        return true;
    }

    /**
     * A null or unknown screen type leaves all colors unchanged. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
     * is added first because the window only paints setStatusBarColor when that flag is set.
     */
    private void doColoringForHBA(String screenType)
    {
        if (screenType != null)
        {
            switch (screenType)
            {
                case "general_details":
                {
                    Window window = getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(ContextCompat.getColor(mApplication, R.color.Mobi_LightBlue_StatusBar_HBA));
                    mHeaderTableLayout.setBackgroundColor(ContextCompat.getColor(mApplication, R.color.Mobi_LightBlue_Header_HBA));

                    break;
                }
                case "open_task_details":
                {
                    Window window = getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(ContextCompat.getColor(mApplication, R.color.Mobi_StatusBar_OpenTasks_HBA));
                    mHeaderTableLayout.setBackgroundColor(ContextCompat.getColor(mApplication, R.color.Mobi_Header_OpenTasks_HBA));
                    // The open-task header switches the back icon and title to black and removes
                    // the title shadow.
                    m_btnBack.setColor(Color.BLACK);
                    m_tvTitle.setTextColor(Color.BLACK);
                    m_tvTitle.setShadowLayer(0, 0, 0, 0);

                    break;
                }
            }
        }
    }

    /**
     * The receiver is unregistered again in onPause. Registration failures are logged and
     * otherwise ignored. Every resume also acknowledges all alarms.
     */
    @Override protected void onResume()
    {
        super.onResume();
        try
        {
            final IntentFilter intentFilter = new IntentFilter("at.newvoice.mobicall.INTENT_ACTION_NOTIFY_PAGER_ADAPTER_DATA_CHANGED");
            registerReceiver(receiver, intentFilter);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        NApplication.CONTEXT.getRecordsOwner().acknowledgeAllAlarms();
    }

    @Override protected void onStart()
    {
        super.onStart();
        // Because of this pairing with onStop, onNewRecord only refreshes the pager while the
        // activity is started.
        NApplication.CONTEXT.getRecordsOwner().addListener(this);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            // The action is checked again even though the filter already limits it, so other
            // intents delivered here do nothing.
            if ("at.newvoice.mobicall.INTENT_ACTION_NOTIFY_PAGER_ADAPTER_DATA_CHANGED".equals(intent.getAction()))
            {
                if (mPagerAdapter != null)
                {
                    mPagerAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override protected void onStop()
    {
        super.onStop();
        NApplication.CONTEXT.getRecordsOwner().removeListener(this);
    }

    /**
     * Called for each new record. By default PagerAdapter.getItemPosition reports existing pages
     * as unchanged, so this mainly updates the page count.
     */
    @Override public void onNewRecord(MSGRecord _newMessage)
    {
        if (mPagerAdapter != null)
        {
            mPagerAdapter.notifyDataSetChanged();
        }
    }

    @Override protected void onPause()
    {
        super.onPause();
        if (receiver != null)
        {
            try
            {
                // This throws IllegalArgumentException when onResume could not register the
                // receiver.
                this.unregisterReceiver(receiver);
            }
            catch (IllegalArgumentException e)
            {
                L.e("MCALL", "Could not unregister receiver because it was not registered before!");
            }
        }
    }

    @Override protected void onDestroy()
    {
        super.onDestroy();
        // Ask for the escalations to be refreshed
        Intent rec = new Intent("NV_MESAGE_RECORDS_REFRESH_ESCALATIONS");
        // Limiting the broadcast to this package keeps other apps from receiving the escalation
        // refresh request.
        rec.setPackage(NApplication.CONTEXT.getPackageName());
        this.sendBroadcast(rec);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        menu.setQwertyMode(true);

        // This is the only item, with ID 0, and onOptionsItemSelected handles it.
        MenuItem mnu1 = menu.add(0, 0, 0, this.getString(at.newvoice.mobicall.R.string.records_menu_remove_one));
        mnu1.setIcon(android.R.drawable.ic_menu_delete);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case (0): // Delete this record

                // Open tasks are not deleted here, matching the hidden header delete button.
                if (!isOpenTaskList)
                {
                    deleteRecord();
                }
                return true;
        }
        return false;
    }

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter
    {
        ScreenSlidePagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        /**
         * Each call builds a new fragment for the record at this position, taken from the same
         * list getCount measures. The open-task list is read again with the current filter.
         */
        @Override public Fragment getItem(int position)
        {
            DetailFragment detailFragment = new DetailFragment();

            if(isOpenTaskList)
            {
                int filter = NApplication.getApplicationSharedPreferences().getInt("openTaskStatus", 1);
                detailFragment.setRecord(mApplication.getRecordsData().getOpenClosedTaskList(filter).get(position));
            }
            else
            {
                detailFragment.setRecord(getRecordAtPosition(position));
            }

            detailFragment.setMobiService(mMobiService);
            return detailFragment;
        }

        /**
         * Returns 0 when no records data exists, leaving the pager empty. For escalations, the
         * count is the number of active escalations tied to the record the activity was opened
         * for.
         */
        @Override public int getCount()
        {
            FileSerialized records = mApplication.getRecordsData();

            if(records == null)
            {
               L.e("RecordsData is null! Won't show any content.");
               return 0;
            }

            if(isOpenTaskList)
            {
                int filter = NApplication.getApplicationSharedPreferences().getInt("openTaskStatus", 1);
                return records.getOpenClosedTaskList(filter).size();
            }
            else if (mIsEscalation)
            {
                return records.getActiveEscalation(mCurrentRecord).size();
            }
            else
            {
                return records.getTotalRecords();
            }
        }
    }

    /**
     * Asks for confirmation before deleting. On yes, the entry at mCurrentPosition is removed from
     * the escalation list or the record list, the files are saved and the activity finishes. For
     * example, after opening index 2 and swiping once to the right, index 3 is removed. The no
     * button only closes the dialog.
     */
    private void deleteRecord()
    {
        final ADialog delAlert = new ADialog(DetailActivity.this);
        delAlert.setTitle(this.getString(R.string.detail_trash_dialog_title));

        delAlert.setMessage(this.getString(R.string.detail_trash_dialog_message));
        delAlert.setType(ADialog.Type.question);
        delAlert.setIcon(R.drawable.trash);
        delAlert.setButton(this.getResources().getString(R.string.detail_trash_dialog_yes), v ->
        {
            if (mIsEscalation)
            {
                mApplication.getRecordsData().removeEscalation(mCurrentPosition);
            }
            else
            {
                // The record is logged before removal because the index points to another entry
                // afterwards.
                L.v("User removed record: " + mApplication.getRecordsData().getRecord(mCurrentPosition).toString());
                mApplication.getRecordsData().removeRecord(mCurrentPosition);
            }

            // Saving persists the removal before the screen closes.
            mApplication.saveFiles();

            DetailActivity.this.finish();
            delAlert.dismiss();
        });

        delAlert.setButton2(DetailActivity.this.getResources().getString(R.string.detail_trash_dialog_no), v -> delAlert.dismiss());
        delAlert.show();
    }

    /**
     * Stores the inherited full-screen flag, applies it through setFullScreenProperty, and hides
     * or shows the header. mHeaderLayout is only set by init, so this needs a completed init.
     */
    public void goFullScreen(boolean s)
    {
        m_bFullScreen = s;
        setFullScreenProperty();
        if (m_bFullScreen)
        {
            mHeaderLayout.setVisibility(View.GONE);
        }
        else
        {
            mHeaderLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Without HBA features, types 3, 1 and 4 get the task, alert and report titles. Type 5 always
     * shows closed when its open-task status is 0, and opened otherwise. With HBA features, every
     * other type shows the alert title; for example, a type 3 record reads as an alert. Without
     * HBA, any other type leaves the previous title unchanged.
     */
    private void setTitle(MSGRecord record)
    {
        m_tvTitle = (TextView) findViewById(R.id.tv_title);

        boolean isHBA = Utils.areSpecialHBAFeaturesEnabled();

        if (record.getType() == 3 && !isHBA)
        {
            m_tvTitle.setText(getString(R.string.records_head_title_task));
        }
        else if (record.getType() == 1 && !isHBA)
        {
            m_tvTitle.setText(getString(R.string.records_head_title_alert));
        }
        else if (record.getType() == 4 && !isHBA)
        {
            m_tvTitle.setText(getString(R.string.report));
        }
        else if (record.getType() == 5)
        {
            if (record.getOpenTaskStatus() == 0)
            {
                m_tvTitle.setText(R.string.open_task_closed);
            }
            else
            {
                m_tvTitle.setText(R.string.open_task_opened);
            }
        }
        else if(isHBA)
        {
            m_tvTitle.setText(getString(R.string.records_head_title_alert));
        }
    }

    /**
     * Maps a pager position to a record, using the escalation list or the full record list
     * depending on mode. Open-task mode does not use this method.
     */
    private MSGRecord getRecordAtPosition(int position)
    {
        MSGRecord record = null;
        if(mIsEscalation)
        {
            record = mApplication.getRecordsData().getEscalatedRecord(position);
        }
        else
        {
            record = mApplication.getRecordsData().getRecord(position);
        }

        return record;
    }

    /**
     * Record changes other than new records do not refresh the pager.
     */
    @Override public void onRecordsChanged()
    {
        // Ignored
    }
}
