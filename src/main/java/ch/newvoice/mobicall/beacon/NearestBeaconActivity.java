/*
 * Works out which location the device is in from pairs of beacons reported by BeaconService, and
 * shows it on a card and in an optional dialog. onCreate reads the known-beacon list and the
 * pair-to-location map from NApplication, wires the views through init, then registers the
 * activity as the service's listener. Each onBeaconInformationChanged call runs on the UI thread.
 * The first mMustBeWithinTop beacons are matched to known beacons, their rooms are joined into
 * ordered "room-room" keys, and the first key found in the map becomes the displayed location. Two
 * seek bars persist a highest and a lowest distance in shared preferences and keep lowest at or
 * below highest.
 */
package ch.newvoice.mobicall.beacon;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.OrientedActivity;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.beacon.format.NVBeacon;

import ch.newvoice.mobicall.log.Log;
import ch.newvoice.mobicall.util.StepCounter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class NearestBeaconActivity extends OrientedActivity implements BeaconListener {

    /**
     * Shared-preferences key for how many leading beacons of each update are matched to rooms;
     * init reads it with a default of 2.
     */
    public static String MUST_BE_WITHIN_TOP_KEY = "mMustBeWithinTop";
    private int mMustBeWithinTop = 2;

    private BeaconService mBeaconService;

    private CardView mNearestBeaconCV;
    private TextView mBeaconNameTV;
    private TextView mBeaconDistanceTV;
    private TextView mBeaconMACTV;
    private TextView mBeaconRSSITV;

    private CardView mLastKnownBeaconCV;
    private TextView mLastKnownNameTV;
    private TextView mLastKnownDistanceTV;
    private TextView mLastKnownMACTV;

    /**
     * Text view inside the most recently opened dialog; it is null until openDialog runs, and each
     * write checks it first.
     */
    TextView mSimpleTV;

    private Button mSimplifyBtn;

    /**
     * Known beacons from the application, searched linearly by getKnownBeaconData; if it is null,
     * every lookup misses.
     */
    private ArrayList<KnownBeaconModel> mNearestBeaconList;

    NApplication m_application;

    /**
     * Location from the last successful pair lookup; it is kept across updates and stays null
     * until the first hit.
     */
    private String lastBeaconPairSeen;

    /**
     * Formats with at most two decimals, e.g. 3.14159 becomes "3.14" and 2.5 stays "2.5".
     */
    private DecimalFormat mRound = new DecimalFormat("#.##");
    /**
     * Maps "roomA-roomB" keys built from known-beacon rooms to the location text that is shown.
     */
    private HashMap<String, String> mBeaconMappingHashMap;




    private SeekBar mSeekBarHighest;
    private SeekBar mSeekBarLowest;

    private TextView mHighestTv;
    private TextView mLowestTv;

    /**
     * Last accepted progress of each seek bar, read by the other bar's listener to keep lowest at
     * or below highest.
     */
    private int highestValue;
    private int lowestValue;

    SharedPreferences mSharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearest_beacon);

        m_application = (NApplication) getApplication();
        mSharedPreferences = NApplication.getApplicationSharedPreferences();
        mNearestBeaconList = m_application.getKnownBeaconsList();
        mBeaconMappingHashMap = m_application.getKnownBeaconHashMap();


        // init must run before registering with the service, because beacon callbacks write into
        // the views it looks up.
        init();

        mBeaconService = BeaconService.getInstance();
        mBeaconService.setBeaconListener(this);
    }

    @Override
    protected void onDestroy() {
        // Hands null to the service in place of this activity before the activity is destroyed.
        if (mBeaconService != null)
            mBeaconService.setBeaconListener(null);
        super.onDestroy();
    }

    /**
     * Initialization of elements.
     */
    private void init() {

        mNearestBeaconCV = (CardView) findViewById(R.id.nearestBeaconCardView);
        mBeaconNameTV = (TextView) findViewById(R.id.beaconNameTV);
        mBeaconDistanceTV = (TextView) findViewById(R.id.beaconDistanceTV);
        mBeaconMACTV = (TextView) findViewById(R.id.beaconMACTV);
        mBeaconRSSITV = (TextView) findViewById(R.id.beaconRSSITV);

        mLastKnownBeaconCV = (CardView) findViewById(R.id.lastBeaconCardView);
        mLastKnownNameTV = (TextView) findViewById(R.id.lastBeaconNameTV);
        mLastKnownDistanceTV = (TextView) findViewById(R.id.lastBeaconDistanceTV);
        mLastKnownMACTV = (TextView) findViewById(R.id.lastBeaconMACTV);

        mSeekBarHighest = (SeekBar) findViewById(R.id.seekHighest);
        mSeekBarLowest = (SeekBar) findViewById(R.id.seekLowest);

        mHighestTv = (TextView) findViewById(R.id.highestTv);
        mLowestTv = (TextView) findViewById(R.id.lowestTv);

        mSimplifyBtn = (Button) findViewById(R.id.btnSimple);

        // setElevation exists only from API 21, so older versions skip it.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mNearestBeaconCV.setElevation(10.0f);
            mLastKnownBeaconCV.setElevation(10.0f);
        }

        // Read only once here, so a changed preference takes effect the next time the activity is
        // created.
        mMustBeWithinTop = mSharedPreferences.getInt(MUST_BE_WITHIN_TOP_KEY, 2);

        // Highest defaults to 1 and lowest to 0, so with no saved values lowest starts below
        // highest.
        highestValue = mSharedPreferences.getInt("mSeekBarHighest", 1);
        mSeekBarHighest.setProgress(highestValue);
        mHighestTv.setText(highestValue + " m");

        mSeekBarHighest.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // Zero is refused for the highest bar: setting progress to 1 re-enters this
                // listener with 1, which is then saved. Dragging highest below lowest pulls lowest
                // down, and lowest's own listener stores that value.
                if(progress != 0) {
                    if (progress < lowestValue)
                        mSeekBarLowest.setProgress(progress);
                    SharedPreferences.Editor editor = mSharedPreferences.edit();
                    editor.putInt("mSeekBarHighest", progress);
                    editor.apply();
                    highestValue = progress;
                    mHighestTv.setText(progress + " m");
                }else
                    seekBar.setProgress(1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        lowestValue = mSharedPreferences.getInt("mSeekBarLowest", 0);
        mSeekBarLowest.setProgress(lowestValue);
        mLowestTv.setText(lowestValue + " m");

        mSeekBarLowest.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // Mirror of the highest rule, e.g. lowest 5 with highest 3 sets highest to 5
                // through its listener; zero is allowed here.
                if (progress > highestValue)
                    mSeekBarHighest.setProgress(progress);
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putInt("mSeekBarLowest", progress);
                editor.apply();

                lowestValue = progress;
                mLowestTv.setText(progress + " m");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mSimplifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDialog();
            }
        });

    }
    /**
     * Builds a new dialog on each click and re-points mSimpleTV at its text view, which the
     * pairing and hiding code then update.
     */
    public void openDialog() {
        Dialog dialog = new Dialog(NearestBeaconActivity.this);
        dialog.setContentView(R.layout.simple_nearest_beacon);

        dialog.show();

        mSimpleTV = (TextView) dialog.findViewById(R.id.beaconSimpleLocationTV);


        // Strongly dims the activity behind the dialog, on a scale where 0 is no dimming and 1 is
        // fully dark.
        dialog.getWindow().setDimAmount(0.85f);
    }

    @Override
    public void onWalkingStatusChanged(StepCounter.WalkingStatus status) {

    }

    @Override
    public void onBeaconInformationChanged(final ArrayList<NVBeacon> newBeacons) {


        // Views may only be changed on the UI thread, so the whole update is posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (newBeacons != null) {
                    Log.i("MCALL", "newBeacons: " + newBeacons.size());


                    // A pair needs at least two beacons; with zero or one, the else branch shows
                    // the count in red instead.
                    if (newBeacons.size() > 1) {
                        ArrayList<String> mBeaconLocationsList = new ArrayList<>();

                        ArrayList<String>mBeaconPairLocationList = new ArrayList<>();

                        // If fewer beacons arrive than mMustBeWithinTop, nothing is updated and
                        // the views keep their previous state.
                        if (newBeacons.size() >= mMustBeWithinTop ) {

                            // Only the leading mMustBeWithinTop entries are used, and beacons not
                            // in the known list are skipped, so fewer rooms may be collected.
                            for (int x = 0; x < mMustBeWithinTop; x++) {

                                NVBeacon beacon = newBeacons.get(x);
                                KnownBeaconModel knownBeaconModel = getKnownBeaconData(beacon);

                                if (knownBeaconModel != null) {
                                    String loc = knownBeaconModel.getRoom();
                                    mBeaconLocationsList.add(loc);
                                }
                            }

                            // Builds each pair with the earlier room first: rooms A, B, C give
                            // "A-B", "A-C" and "B-C". A key stored as "B-A" matches only if B
                            // comes before A in the list.
                            for (int u = 0; u < mBeaconLocationsList.size(); u++) {
                                String temp = mBeaconLocationsList.get(u);
                                for (int v = u+1; v < mBeaconLocationsList.size(); v++) {
                                    mBeaconPairLocationList.add(temp + "-" + mBeaconLocationsList.get(v));
                                }
                            }

                            // The first pair found in the mapping wins, and the remaining pairs
                            // are not tried.
                            for(int j=0; j< mBeaconPairLocationList.size(); j++) {
                                if(tryToPairBeacons(mBeaconPairLocationList.get(j)))
                                    break;
                            }

                            // Shows the last successful location, which comes from an earlier
                            // update if no pair matched this time.
                            mBeaconNameTV.setText(lastBeaconPairSeen);
                    }

                } else
                    hideNearestBeaconViews(Integer.toString(newBeacons.size()) + " " + getResources().getString(at.newvoice.mobilib.R.string.nearest_beacon_act_nr_found), Color.RED);


            }
        }
        });
    }

    /**
     * Looks up one "room-room" key. A hit shows its location and records it in lastBeaconPairSeen
     * and in the dialog; a miss writes "..." to the location view. The return value lets the
     * caller stop at the first hit.
     */
    private boolean tryToPairBeacons(String beaconName) {

        boolean beaconFound;

        // Switches the card to its green found state on every attempt, even when the lookup then
        // misses.
        showNearestBeaconViews();

        if(mBeaconMappingHashMap.containsKey(beaconName)) {
            beaconFound = true;
            Log.i("MCALL", "Beacon Location: " + mBeaconMappingHashMap.get(beaconName));
            mBeaconRSSITV.setText(mBeaconMappingHashMap.get(beaconName));
            lastBeaconPairSeen = mBeaconMappingHashMap.get(beaconName);
            if(mSimpleTV != null)
                mSimpleTV.setText(lastBeaconPairSeen);


        }else {
            mBeaconRSSITV.setText("...");
            beaconFound = false;
        }

        return beaconFound;

    }

    /**
     * Returns the first known beacon that matches the scanned one, or null. Type "1" entries
     * compare id1 with uuid and id2 with major and ignore minor, so every beacon with that uuid
     * and major maps to one entry. Type "2" entries also require id3 to equal minor, and entries
     * of other types never match. All comparisons use the string forms.
     */
    private KnownBeaconModel getKnownBeaconData(NVBeacon newBeacon) {

        KnownBeaconModel temp = null;
        if (mNearestBeaconList != null) {

            for (int i = 0; i < mNearestBeaconList.size(); i++) {
                KnownBeaconModel knownModel = mNearestBeaconList.get(i);

                if (knownModel.getType().equals("1")) {
                    if (newBeacon.getId1().toString().equals(knownModel.getUuid().toString()) && newBeacon.getId2().toString().equals(knownModel.getMajor().toString())) {
                        temp = knownModel;
                        break;
                    }
                } else if (knownModel.getType().equals("2")) {
                    if (newBeacon.getId1().toString().equals(knownModel.getUuid().toString())
                            && newBeacon.getId2().toString().equals(knownModel.getMajor().toString())
                            && newBeacon.getId3().toString().equals(knownModel.getMinor().toString())) {
                        temp = knownModel;
                        break;
                    }
                }
            }
        }
        return temp;
    }

    /**
     * Found state: green card, name and location views visible, MAC and distance views hidden.
     */
    private void showNearestBeaconViews() {
        mNearestBeaconCV.setCardBackgroundColor(Color.GREEN);
        mBeaconNameTV.setVisibility(View.VISIBLE);
        mBeaconMACTV.setVisibility(View.INVISIBLE);
        mBeaconDistanceTV.setVisibility(View.INVISIBLE);
        mBeaconRSSITV.setVisibility(View.VISIBLE);

    }

    /**
     * Not-found state in the given color; the message is written into the distance view and the
     * dialog text is cleared.
     */
    private void hideNearestBeaconViews(String text, int color) {
        mNearestBeaconCV.setCardBackgroundColor(color);

        mBeaconNameTV.setVisibility(View.INVISIBLE);

        mBeaconDistanceTV.setText(text);
        mBeaconMACTV.setVisibility(View.INVISIBLE);
        mBeaconRSSITV.setVisibility(View.INVISIBLE);

        if(mSimpleTV != null)
            mSimpleTV.setText(null);


    }

    /**
     * Fills the last-known card from a scanned beacon, with the distance rounded by mRound, e.g.
     * 1.236 gives "1.24 m".
     */
    private void showLastKnownBeacon(NVBeacon newBeacon) {
        mLastKnownNameTV.setText(newBeacon.getBluetoothName());
        mLastKnownDistanceTV.setText(mRound.format(newBeacon.getDistance()) + " m");
        mLastKnownMACTV.setText(newBeacon.getBluetoothAddress());
    }


}
