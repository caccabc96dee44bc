/*
 * Screen that shows live beacon scan results, a spinner for choosing the scan strategy, and a
 * scrolling, colour-coded log of indoor navigation events. It registers as the BeaconService
 * listener in onCreate and clears that in onDestroy, and it registers as the navigation change
 * listener in onResume and clears that in onStop. Every callback posts its view changes through
 * runOnUiThread, so they work whichever thread delivers them. Tapping a beacon opens a menu that
 * saves its ID, major or minor value as a filter in shared preferences, or toggles the detail, log
 * and error displays.
 */
package ch.newvoice.mobicall.beacon;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.ColorInt;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.OrientedActivity;
import at.newvoice.mobicall.adapter.BeaconListAdapter;
import at.newvoice.mobicall.adapter.DialogListAdapter;
import at.newvoice.mobicall.beacon.format.NVBeacon;
import at.newvoice.mobicall.beacon.map.LocationMap;
import at.newvoice.mobicall.dialogs.ADialog;
import at.newvoice.mobilib.R;

import ch.newvoice.mobicall.interfaces.IPositionChanged;
import ch.newvoice.mobicall.util.FastDateFormat;
import ch.newvoice.mobicall.util.StepCounter;

import java.util.ArrayList;

/**
 * Activity listing the detected beacons.
 * Shows the indoor navigation log and error logging.
 */
public class BeaconViewActivity extends OrientedActivity implements BeaconListener, IPositionChanged {
    private ListView mBeaconList;
    private Spinner mStrategySpinner;
    private TextView mLogView;
    private NApplication mApplication;
    private BeaconService mBeaconService;
    /**
     * Both flags start false and change only from the beacon menu; mShowLog drives the log view's
     * visibility in switchLogView.
     */
    private boolean mShowLog;
    private boolean mShowErrors;
    private BeaconListAdapter m_BeaconListAdapter;
    /**
     * Timestamp prefix for log lines, for example 14:03:07.250.
     */
    private static final FastDateFormat msLogTime= FastDateFormat.getInstance("HH:mm:ss.SSS");
    private static final int NV_DARK_GREEN = Color.parseColor("#006400");
    private TextView mTvBeaconCount;

    /**
     * Reacts only to Bluetooth adapter state changes, and only the switch to STATE_ON does
     * anything; other states, such as turning off, fall through.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            switch (action)
            {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // -1 is the fallback when the extra is missing, and it matches no case.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    switch(state)
                    {
                        case BluetoothAdapter.STATE_ON:
                        {
                            //Re-initiate the service once Bluetooth is on again,
                            //after a short delay so that it has time to start up.
                            new Handler().postDelayed(new Runnable()
                            {
                                @Override
                                public void run() {
                                    // Re-reads the singleton so later calls, including the one in
                                    // onDestroy, use the instance current after the restart.
                                    mBeaconService = BeaconService.getInstance();

                                    //and register listener again. Otherwise we lose updates.
                                    mBeaconService.setBeaconListener(new BeaconListener()
                                    {
                                        @Override
                                        public void onBeaconInformationChanged(final ArrayList<NVBeacon> newBeacons)
                                        {
                                            // This anonymous listener repeats the activity's own
                                            // onBeaconInformationChanged and
                                            // onWalkingStatusChanged, so the screen behaves the
                                            // same after re-registration. A change to one copy has
                                            // to be made in the other as well.
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    m_BeaconListAdapter.setBeacons(newBeacons);
                                                    mTvBeaconCount.setText(BeaconViewActivity.this.getString(R.string.number_beacons) + ": " + newBeacons.size());
                                                    m_BeaconListAdapter.notifyDataSetChanged();
                                                }

                                            });

                                        }

                                        @Override
                                        public void onWalkingStatusChanged(final StepCounter.WalkingStatus st) {
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    colourLog("\n" + msLogTime.format(System.currentTimeMillis()) + (st== StepCounter.WalkingStatus.STATUS_WALKING?" Walking":" Stopped"), Color.BLUE);
                                                }
                                            });
                                        }
                                    });
                                }
                            }, 150);
                            break;
                        }
                    }
                    break;

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(at.newvoice.mobicall.R.layout.beacon_viewer);
        setTitle(at.newvoice.mobilib.R.string.beacon_activity_title);

        m_BeaconListAdapter = new BeaconListAdapter(this);
        mApplication = (NApplication)getApplication();

        mTvBeaconCount = (TextView) findViewById(at.newvoice.mobicall.R.id.txt_beacon_count);
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(mReceiver,filter);

        mBeaconList = (ListView)findViewById(at.newvoice.mobicall.R.id.beacon_list);
        mStrategySpinner = (Spinner)findViewById(at.newvoice.mobicall.R.id.beaconstrategyspin);
        mBeaconList.setAdapter(m_BeaconListAdapter);
        mLogView = (TextView)findViewById(at.newvoice.mobicall.R.id.txt_navi_log);
        mLogView.setMovementMethod(new ScrollingMovementMethod());
        // The first log line summarises the loaded map, for example Map with 12 nodes and 15
        // paths.
        LocationMap locations = mApplication.getNavigation().getLocationMap();
        mLogView.append("Map with "+locations.size()+" nodes and "+locations.getNumPaths()+" paths");

        mBeaconService = BeaconService.getInstance();
        // Cleared again in onDestroy with setBeaconListener(null).
        mBeaconService.setBeaconListener(this);

        mStrategySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The spinner position is passed directly as the strategy number, so the spinner
                // entries must follow the service's strategy numbering.
                mBeaconService.setStrategy(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        mBeaconList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
                //Create filter menu
                NVBeacon nvBeacon = m_BeaconListAdapter.getItem(position);
                final String beaconId = nvBeacon.getId1().toString();
                final String major = nvBeacon.getIdentifier(1).toString();
                // Stays null when the beacon has no third identifier; the menu then shows the text
                // null, and choosing the minor filter passes null to updateBeaconConfig.
                String minor = null;
                try {
                    minor = nvBeacon.getIdentifier(2).toString();
                } catch (IndexOutOfBoundsException ignored) {
                    //beacon does not have minor
                }

                // The index order here must match the case numbers in the click handler below: 0
                // ID, 1 major, 2 minor, 3 detail, 4 log, 5 errors. Items 3 to 5 are labelled with
                // the action a tap would take from the current state.
                final String[] data = {
                        BeaconViewActivity.this.getString(R.string.settings_add_beacon_filter_id) + " " + beaconId,
                        BeaconViewActivity.this.getString(R.string.settings_add_beacon_filter_major) + " " + major,
                        BeaconViewActivity.this.getString(R.string.settings_add_beacon_filter_minor) + " " + minor,
                        BeaconViewActivity.this.getString(m_BeaconListAdapter.isDetailedView() ? R.string.hide_detail : R.string.show_detail),
                        BeaconViewActivity.this.getString(mShowLog ? R.string.hide_indoor_navi_log : R.string.show_indoor_navi_log),
                        BeaconViewActivity.this.getString(mShowErrors ? R.string.hide_errors : R.string.show_errors)
                };

                // Effectively final copy so the inner click listener can capture the minor value.
                final String finalMinor = minor;
                final ADialog configBeacon = new ADialog(BeaconViewActivity.this);
                configBeacon.setType(ADialog.Type.list);
                configBeacon.setTitle(BeaconViewActivity.this.getString(R.string.set_beacon_filter));
                configBeacon.setIcon(at.newvoice.mobicall.R.drawable.readmore_small);
                DialogListAdapter adapter = new DialogListAdapter(BeaconViewActivity.this, data, null);
                configBeacon.setAdapter(adapter);

                configBeacon.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long rowid) {
                        switch(position)
                        {
                            case 0:
                                updateBeaconConfig("beaconIDFilter", beaconId);
                                break;
                            case 1:
                                updateBeaconConfig("beaconMajorFilter", major);
                                break;
                            case 2:
                                updateBeaconConfig("beaconMinorFilter", finalMinor);
                                break;
                            case 3:
                                m_BeaconListAdapter.switchDetailedView();
                                break;
                            case 4:
                                switchLogView();
                                break;
                            case 5:
                                // Turning errors on while the log is hidden also shows the log, so
                                // with the log hidden and errors off, one tap leaves both on.
                                // Turning errors off leaves the log as it is.
                                mShowErrors = !mShowErrors;
                                if (!mShowLog && mShowErrors) {
                                    //We want the errors to be in live view.
                                    switchLogView();
                                }
                                break;
                        }
                        // Every choice closes the dialog, including positions with no matching
                        // case.
                        configBeacon.dismiss();
                    }
                });

                configBeacon.show();
            }
        });
    }

    /**
     * Flips mShowLog. On show, it first appends the last known position through onPositionChanged,
     * so the log is current when it reappears; that append is posted to the UI thread.
     */
    private void switchLogView() {
        mShowLog = !mShowLog;
        if(mShowLog) {
            //Auto update log status when its reshown
            NVBeacon lastPos = mApplication.getNavigation().getLastSeenPosition();
            if (lastPos != null) {
                onPositionChanged(lastPos);
            }
            mLogView.setVisibility(View.VISIBLE);
        }
        else
        {
            mLogView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Detaches from navigation events when the screen stops; onResume attaches again, so this
        // pair brackets the time the screen is shown.
        mApplication.getNavigation().setChangeListener(null);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        mApplication.getNavigation().setChangeListener(this);
        // Syncs the spinner to the service's current strategy, which may fire onItemSelected and
        // set the same value again.
        mStrategySpinner.setSelection(mBeaconService.getStrategy());
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onBeaconInformationChanged(final ArrayList<NVBeacon> newBeacons) {
        runOnUiThread(new Runnable() {
            public void run() {
                m_BeaconListAdapter.setBeacons(newBeacons);
                mTvBeaconCount.setText(BeaconViewActivity.this.getString(R.string.number_beacons) + ": " + newBeacons.size());
                m_BeaconListAdapter.notifyDataSetChanged();
            }

        });


    }

    @Override
    public void onWalkingStatusChanged(final StepCounter.WalkingStatus st) {
        runOnUiThread(new Runnable() {
            public void run() {
                colourLog("\n" + msLogTime.format(System.currentTimeMillis()) + (st== StepCounter.WalkingStatus.STATUS_WALKING?" Walking":" Stopped"), Color.BLUE);
            }
        });
    }

    //Saves values to config
    private void updateBeaconConfig(String field, String value) {
        // apply stores the value in memory at once and writes it to disk in the background.
        SharedPreferences.Editor editor = NApplication.getApplicationSharedPreferences().edit();

        editor.putString(field, value);

        editor.apply();
    }

    /**
     * Falls back to the beacon's toString when it has no Bluetooth name, so every log line has a
     * label.
     */
    private String getNameOrId(NVBeacon pos) {
        String bName = pos.getBluetoothName();
        if (bName == null) {
            bName = pos.toString();
        }
        return bName;
    }

    @Override
    public void onPositionChanged(NVBeacon pos) {
        final String bName = getNameOrId(pos);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLogView.append("\n" + msLogTime.format(System.currentTimeMillis()) + " - " + bName);
            }
        });
    }

    @Override
    public void onWrongPositionChange(NVBeacon pos) {
        // Checked when the event arrives, so wrong-position events received while errors are
        // hidden are dropped and never shown later.
        if (mShowErrors) {
            final String bName = getNameOrId(pos);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    colourLog("\n" + msLogTime.format(System.currentTimeMillis()) + " - " + bName, Color.RED);
                }
            });
        }
    }

    /**
     * Logged in blue as time -c- name -o- count, whether or not errors are shown.
     */
    @Override
    public void onCandidateOcurrence(NVBeacon pos, int count) {
        final String bName = getNameOrId(pos);
        final int occCount = count;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                colourLog("\n" + msLogTime.format(System.currentTimeMillis()) + " -c- " + bName + " -o- " + occCount, Color.BLUE);
            }
        });
    }

    /**
     * A dark green line, time -k- kept -d- dropped, records that the current position was kept
     * instead of the candidate.
     */
    @Override
    public void onPositionKept(NVBeacon currentPos, NVBeacon candidate) {
        final String keptPos = getNameOrId(currentPos);
        final String droppedPos = getNameOrId(candidate);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                colourLog("\n" + msLogTime.format(System.currentTimeMillis()) + " -k- " + keptPos + " -d- " + droppedPos, NV_DARK_GREEN);
            }
        });
    }

    /**
     * Colours the whole text with one span and appends it to the log. It must run on the UI
     * thread, and each caller ensures this through runOnUiThread.
     */
    private void colourLog(CharSequence text, @ColorInt int colour) {
        SpannableString spannableString = new SpannableString(text);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(colour);
        spannableString.setSpan(foregroundColorSpan, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mLogView.append(spannableString);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
        // Clears whichever listener is current, including the one set after Bluetooth was switched
        // back on.
        mBeaconService.setBeaconListener(null);
    }
}
