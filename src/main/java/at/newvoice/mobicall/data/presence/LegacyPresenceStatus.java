/*
 * Three legacy presence states for the local user: available, away and not available.
 */
package at.newvoice.mobicall.data.presence;

public enum LegacyPresenceStatus {
	NVAvailable, NVAway, NVNotAvailable;
}
