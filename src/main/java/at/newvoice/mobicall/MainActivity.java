package at.newvoice.mobicall;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.wearable.view.GridPagerAdapter;
import android.support.wearable.view.GridViewPager;
import android.support.wearable.view.WearableListView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.newvoice.mobicall.file.FileSerialized;
import at.newvoice.mobicall.mobiwear.adapter.MSGRecordsAdapter;
import at.newvoice.mobicall.mobiwear.adapter.MenuAdapter;
import at.newvoice.mobicall.mobiwear.adapter.MenuItem;
import at.newvoice.mobicall.mobiwear.messageapi.CommunicationListener;
import at.newvoice.mobicall.mobiwear.messageapi.CommunicatorService;
import at.newvoice.mobicall.records.MSGRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity represents the main menu of the mobiCall watch application. The menu is shaped as
 * a GridViewPager with a records column and a menu column. The MainActivity is responsible to
 * register/un-register itself as CommunicationListener at the CommunicatorService.
 *
 */
public class MainActivity extends Activity implements CommunicationListener {

    /* Logging information */
    private static final String L_TAG = MainActivity.class.getSimpleName();

    /* Communicator service */
    private CommunicatorService mService = CommunicatorService.getInstance();

    /* File which records are stored in */
    private FileSerialized mRecords;

    /* Adapter for menu items */
    private MenuAdapter mAdapter;

    /* View which will display if no records are available */
    private TextView mNoRecordsTV;

    /* WearableListView of the watch */
    private WearableListView mRecordsListView;

    /* Receiver waiting for the service-started broadcast, null when not registered */
    private BroadcastReceiver mServiceStartedReceiver;

    /**
     *  OnCreate method of activity. Sets the correct content view specified in R.layout.activity_main
     *  register as CommunicationListener at the CommunicatorService and initiate the menu items.
     *
     * @param savedInstanceState Saved instance of the activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        /* Get Service and register as listener */
        Log.d(L_TAG, "Communicator service register as communication listener");

        // The service field is read once, when the activity object is built, and may still be null
        // if the service has not started yet. In that case a one-shot receiver waits for the
        // service-started broadcast and registers this activity then.
        if (mService == null) {
            mServiceStartedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Fetch the instance again, because the value cached in the field was null
                    // when the activity was built.
                    mService = CommunicatorService.getInstance();
                    mService.addListener(MainActivity.this);
                    // Unregister after the first broadcast so the activity is added as a listener
                    // only once.
                    unregisterReceiver(this);
                    mServiceStartedReceiver = null;
                }
            };
            registerReceiver(mServiceStartedReceiver, new IntentFilter("at.newvoice.mobicall.NV_SERVICE_STARTED"));
        } else {
            mService.addListener(this);
        }

        /* Initiate main menu */
        final GridViewPager pager = (GridViewPager)findViewById(R.id.pager);
        // The order of this list is the order in which the items are handed to the menu adapter.
        final List<MenuItem> menuItems = new ArrayList<>();
        menuItems.add(new MenuItem(R.drawable.alert_small, getString(R.string.launch_alarm)));
        menuItems.add(new MenuItem(R.drawable.task_small, getString(R.string.launch_task)));
        menuItems.add(new MenuItem(R.drawable.readmore_small, getString(R.string.launch_position)));
        menuItems.add(new MenuItem(R.drawable.video_camera, getString(R.string.launch_camera)));
        mAdapter = new MenuAdapter(this, menuItems);
        pager.setAdapter(new MainActivityPagerAdapter());
    }

    /**
     * Unregister from CommunicatorService to prevent leaks in case the activity is destroyed
     */
    @Override
    protected void onDestroy() {
        Log.d(L_TAG, "Communicator service unregister as communication listener");
        if (mServiceStartedReceiver != null) {
            unregisterReceiver(mServiceStartedReceiver);
            mServiceStartedReceiver = null;
        }
        // Still null if the service-started broadcast never arrived, in which case nothing was
        // registered.
        if (mService != null) {
            mService.removeListener(this);
        }

        super.onDestroy();
    }

    /* Click listener which opens activities of the mobiWear application in case the user
       clicks on any of the menu WearableListView items*/
    private WearableListView.ClickListener mMenuClickListener = new WearableListView.ClickListener() {

        @Override
        public void onClick(WearableListView.ViewHolder viewHolder) {

            /* Extract extra from view tag and launch activity according to constant */
            Integer extra = (Integer)viewHolder.itemView.getTag();
            // The view's Integer tag is passed through unchanged as the launch type, and
            // LaunchActivity decides what to open from it.
            Intent main_activity = new Intent(MainActivity.this, LaunchActivity.class);
            main_activity.putExtra("NV_EXTRA_LAUNCH_TYPE", extra);

            MainActivity.this.startActivity(main_activity);
        }

        @Override
        public void onTopEmptyRegionClick() {

        }
    };

    /* Click listener for records in the records WearableListView. Opens the AlarmViewActivity
    *  with the information of the record of a specific item is clicked. */
    private WearableListView.ClickListener mRecordsClickListener = new WearableListView.ClickListener() {

        @Override
        public void onClick(WearableListView.ViewHolder viewHolder) {

            /* Extract position and open activity with the record information from the
               record list at that position */
            Integer extra = (Integer)viewHolder.itemView.getTag();
            Log.d(L_TAG, "Clicked on record " + extra);

            // Items without a tag are not records
            if (extra != null) {
                // The tag is used as an index into mRecords. mRecords is assigned on the loader
                // thread before the adapter is set, so a clickable record row implies mRecords is
                // already set.
                MSGRecord record = mRecords.getRecord(extra);
                Log.d(L_TAG, "Show detail for " + record);
                Intent alarmViewActivity = new Intent(MainActivity.this, AlarmViewActivity.class);
                alarmViewActivity.putExtra("NV_EXTRA_MSG_RECORD", record);
                MainActivity.this.startActivity(alarmViewActivity);
            }
        }

        @Override
        public void onTopEmptyRegionClick() {

        }
    };

    /**
     * A {@link android.support.wearable.view.GridPagerAdapter} for the ViewPager containing the
     * menu items of the mobiWear watch application.
     */
    private class MainActivityPagerAdapter extends GridPagerAdapter {

        /**
         * Only column 0 is treated as the records page; every other column gets the menu layout.
         */
        private static final int COLUMN_RECORDS_VIEW = 0;
        private static final int COLUMN_MENU_VIEW = 1;

        /**
         * Get row count of ViewPager, in this case it will return 1
         * because we want to have only two columns in a row and not more than that
         *
         * @return number of rows
         */
        @Override
        public int getRowCount() {
            // A single row, so the pager scrolls only horizontally between the records page and
            // the menu page.
            return 1;
        }

        /**
         * Set the two columns in a row of the ViewPager
         *
         * @param row Row number to get column count
         * @return total amount of columns in the given row
         */
        @Override
        public int getColumnCount(int row) {
            return 2;
        }

        /**
         * Create view for the given column of the specified row
         *
         * @param container Grid pager of the application
         * @param row Row view should be created for
         * @param column Column view should be created for
         * @return Returns inflated view of the specified row and column
         */
        @Override
        public Object instantiateItem(final ViewGroup container, int row, int column) {

            int layout = (column == COLUMN_RECORDS_VIEW) ? R.layout.records_view : R.layout.main_menu;
            // Inflated with attachToRoot false, so the view is added to the container by hand
            // below and also returned as the page key.
            View main_view = LayoutInflater.from(MainActivity.this.getApplicationContext()).inflate(layout, container, false);

            /* If view is menu view -> set adapter and specify click listener */
            if (column == COLUMN_MENU_VIEW) {
                /* Initiate menu list view, set click listener and set menu adapter */
                WearableListView menu_list = (WearableListView) main_view.findViewById(R.id.menu_list);
                menu_list.setGreedyTouchMode(true);
                menu_list.setAdapter(mAdapter);
                menu_list.setClickListener(mMenuClickListener);

                /* If view is records view -> initiate views and list record information */
            } else {
                // These fields are only assigned here. loadRecords touches them on the UI thread,
                // so it skips them until the records page has been instantiated.
                mNoRecordsTV = (TextView)main_view.findViewById(R.id.norecords);
                mRecordsListView = (WearableListView) main_view.findViewById(R.id.records_list);
                mRecordsListView.setGreedyTouchMode(true);
                mRecordsListView.setClickListener(mRecordsClickListener);

                // The record list is filled asynchronously; the page is added to the container
                // before any records appear.
                loadRecords();
            }

            container.addView(main_view);
            return main_view;
        }

        /**
         * Destroy view at a given row and column index
         *
         * @param container Grid pager of the application
         * @param row Row where view will be removed
         * @param column Column where view will be removed
         * @param view Android view to be removed
         */
        @Override
        public void destroyItem(ViewGroup container, int row, int column, Object view) {
            // The object is the view returned by instantiateItem, so it can be cast and removed
            // directly.
            container.removeView((View) view);
        }

        /**
         * Check if object is view
         *
         * @param view Object to be checked if it is a view
         * @param object Android object to be checked if view
         * @return True if view and false if not
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity check, because instantiateItem returns the page view itself as its key.
            return view == object;
        }
    }

    /**
     * Load records from the application and set up the event records WearableListView.
     */
    private void loadRecords() {

        // Runs off the UI thread because getRecords takes a read lock, which blocks while the
        // application holds the write lock to load or save records.
        new Thread() {

            public void run() {

                // Replaces the shared reference that the records click listener indexes into.
                mRecords = ((NVWApplication) getApplication()).getRecords();

                Log.d(L_TAG, "Will put now " + mRecords.getTotalRecords() + " record(s) into the records list");

                /* Determine if the watch contains records or not */
                if (mRecords.hasRecords()) {
                    // The adapter is built on the loader thread; only view changes are posted to
                    // the UI thread.
                    final MSGRecordsAdapter adapter = new MSGRecordsAdapter(mRecords.getAllRecords(), MainActivity.this);

                    // View visibility and adapter changes must happen on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mRecordsListView == null) return;
                            mRecordsListView.setAdapter(adapter);
                            mRecordsListView.setVisibility(View.VISIBLE);
                            mNoRecordsTV.setVisibility(View.GONE);
                        }
                    });
                } else {
                    /* No records -> make the ListView invisible and set TextView visible */
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mRecordsListView == null) return;
                            mRecordsListView.setVisibility(View.GONE);
                            mNoRecordsTV.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }.start();
    }

    /*-----------------------------------------------------------------------------------------*/
    /*-------------------------- CommunicatorService Listener Methods -------------------------*/
    /*-----------------------------------------------------------------------------------------*/
    /**
     * The CommunicatorService triggers this function to notify the MainActivity that a new alarm
     * has been received on the watch. This method reloads the records list.
     *
     * @param record MSGRecord of the incoming alarm
     */
    @Override
    public void onIncomingAlarm(MSGRecord record) {
        Log.d(L_TAG, "Received new alarm update records");
        // The whole list is rebuilt rather than inserting the one new record.
        loadRecords();
    }

    /**
     * This method gets triggered by the CommunicatorService in case the handheld sent a record
     * list to the watch. It reloads the records list.
     *
     * @param records The file which contains the received MSGRecords (serialized Java object)
     */
    @Override
    public void onRecordsReceived(FileSerialized records) {
        Log.d(L_TAG, "Received record list from handheld");

        loadRecords();
    }

    /**
     * Reloads the records list after an alarm has been updated.
     *
     * @param record The updated MSGRecord
     */
    @Override
    public void onAlarmUpdated(MSGRecord record) {
        Log.d(L_TAG, "Received an alarm update");
        loadRecords();
    }
}
