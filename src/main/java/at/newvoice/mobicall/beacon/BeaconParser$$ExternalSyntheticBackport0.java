/*
 * Declares an empty final class that has no members.
 */
package at.newvoice.mobicall.beacon;

public final class BeaconParser$$ExternalSyntheticBackport0 {
}
