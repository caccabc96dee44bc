package ch.newvoice.mobicall.interfaces;

import at.newvoice.mobicall.beacon.Beacon;

public interface IPositionChanged {
    void onPositionChanged(Beacon newNearestBeacon);
    /**
     * The round count is passed with the old nearest beacon, not the candidate.
     */
    void onCandidateOcurrence(Beacon oldNearestBeacon, int rounds);
    void onWrongPositionChange(Beacon candidateBeacon);
    void onPositionKept(Beacon oldNearestBeacon, Beacon candidateBeacon);
}
