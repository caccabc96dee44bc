/*
 * Callbacks about the nearest NVBeacon: a position change, a candidate occurrence with a round
 * count, a wrong change, or a kept position.
 */
package ch.newvoice.mobicall.interfaces;

import at.newvoice.mobicall.beacon.format.NVBeacon;

public interface IPositionChanged {
    void onPositionChanged(NVBeacon newNearestBeacon);
    void onCandidateOcurrence(NVBeacon oldNearestBeacon, int rounds);
    void onWrongPositionChange(NVBeacon candidateBeacon);
    void onPositionKept(NVBeacon oldNearestBeacon, NVBeacon candidateBeacon);
}
