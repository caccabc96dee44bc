/*
 * Declares a single check deciding whether a beacon passes a filter.
 */
package ch.newvoice.mobicall.beacon.monitorUi;

import at.newvoice.mobicall.beacon.Beacon;

interface IAgeBeaconFilter {
    boolean accepts(Beacon beacon);
}
