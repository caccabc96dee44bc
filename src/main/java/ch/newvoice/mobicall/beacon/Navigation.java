package ch.newvoice.mobicall.beacon;

import at.newvoice.mobicall.beacon.format.NVBeacon;
import at.newvoice.mobicall.beacon.map.LocationMap;

import ch.newvoice.mobicall.interfaces.IPositionChanged;
import ch.newvoice.mobicall.log.Log;
import ch.newvoice.mobicall.util.Utils;

import java.util.ArrayList;

/**
 * Turns successive beacon lists into a stable position. A new beacon must be seen repeatedly as
 * the top candidate before it replaces the current position.
 */
public class Navigation {
	private static final String TAG = "Navigation";

	private static final int NV_CHANGE_ON_NUM_OCCURRENCES = 2;
	private static final int NV_CHANGE_ON_NUM_OCCURRENCES_NO_PATH = 4;

	private LocationMap mLocationMap;
	private NVBeacon mLastSeenPosition;
	private NVBeacon mNewCandidatePosition;
	private String mNVXApplication;

	private IPositionChanged mPositionChangeListener;
	private int mOccurrences;
	private int mOccurrencesHop;

	public Navigation()
	{
		mLocationMap = new LocationMap();
		mOccurrences = 0;
		mOccurrencesHop = 0;
	}

	public void setChangeListener(IPositionChanged positionChangedListener)
	{
		mPositionChangeListener = positionChangedListener;
	}

	public LocationMap getLocationMap()
	{
		return mLocationMap;
	}
	
	public NVBeacon getLastSeenPosition()
	{
		return mLastSeenPosition;
	}

	public void updateMap(String mapJSON)
	{
		try {
			mLocationMap.createFromJSON(mapJSON);
		} catch (Exception e) {
			Log.e(TAG, "Error loading JSON map");
			e.printStackTrace();
			e.printStackTrace(Log.out);
		}
	}

	public void setNVXApplication(String app)
	{
		mNVXApplication = app;
	}

	public String getNVXApplication()
	{
		return mNVXApplication;
	}

	/**
	 * Only the first beacon in list order that has a map position is considered. A scan with no
	 * such beacon leaves all state unchanged.
	 */
	public void onNewBeacons(ArrayList<NVBeacon> listBeacons)
	{
		ArrayList<NVBeacon> listBeaconsPosition = new ArrayList<NVBeacon>(); // List with candidates with position != null

		// Get the position based on the location map
		for (NVBeacon beacon: listBeacons) {
			// Beacons the location map cannot place are dropped here.
			beacon.setPosition(mLocationMap);

			if (beacon.hasValidPosition()) {
                listBeaconsPosition.add(beacon);
            }
		}

		if (listBeaconsPosition.isEmpty()) {
            // here we could return an invalid position to show the position is lost
            return;
        }

		// check if we have a last seen position
		if (mLastSeenPosition == null) {
			// Initial position
            mLastSeenPosition = listBeaconsPosition.get(0);
            // The first position is accepted without confirmation. The listener's
            // onPositionChanged is not called, only the broadcast is sent.
            Utils.broadCastAction("at.newvoice.mobicall.INTENT_ACTION_BEACON_POSITION_CHANGED");
            return;
		}

		NVBeacon candidate = listBeaconsPosition.get(0);

		// position changed
		if (mNewCandidatePosition == null) {
			// no waiting position, check if we should change the position now
			if (mLastSeenPosition.equals(candidate)) {
                // do nothing... the same as last time
                return;
            }
            else {
                checkPositionChange(candidate);
            }
		}
		else {
			// so we have a new candidate, check if it's getting confirmed
			if (mNewCandidatePosition.equals(candidate)) {
				// The count starts at 0 when the candidate is picked. With a walkable path (2),
				// the change happens on the third scan that reports it; without one (4), on the
				// fifth.
				mOccurrences++;
				
				// for completeness and live testing, signal the application about this
				if (mPositionChangeListener != null) {
					mPositionChangeListener.onCandidateOcurrence(mNewCandidatePosition, mOccurrences);
				}

				// now check if it has to change
				if (mOccurrences >= mOccurrencesHop) {
					// hurray! we have a new position!
					mLastSeenPosition = candidate;
					mNewCandidatePosition = null;

					if (mPositionChangeListener != null) {
						mPositionChangeListener.onPositionChanged(candidate);
					}

					// broadcast beacon location changed
					Utils.broadCastAction("at.newvoice.mobicall.INTENT_ACTION_BEACON_POSITION_CHANGED");
				}
			}
			else {
				// Seeing the current position again cancels the pending candidate and its count.
				if (mLastSeenPosition.equals(candidate)) {
					// rather a kept than a changed position
					if (mPositionChangeListener != null) {
						mPositionChangeListener.onPositionKept(mLastSeenPosition, mNewCandidatePosition);
					}
					
					mNewCandidatePosition = null;
					mOccurrences = 0;
					return;
				}
				else {
					// different candidate reported, needs to be considered
					checkPositionChange(candidate);
				}
			}
		}
	}
	
	/**
	 * Sets how many further sightings the new candidate needs. Fewer are needed if the map has a
	 * walkable path from the current position.
	 */
	private void checkPositionChange(NVBeacon newPos)
	{
		// a position reachable by a walkable path needs fewer confirmations
		if (mLocationMap.canWalk(mLastSeenPosition.getPosition(), newPos.getPosition())) {
			mOccurrencesHop = NV_CHANGE_ON_NUM_OCCURRENCES;
		}
		else {
			mOccurrencesHop = NV_CHANGE_ON_NUM_OCCURRENCES_NO_PATH;
			if (mPositionChangeListener != null) {
				mPositionChangeListener.onWrongPositionChange(newPos);
			}
		}
		mOccurrences = 0;
		mNewCandidatePosition = newPos;
	}
}
