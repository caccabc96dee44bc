package ch.newvoice.mobicall.util;

/**
 * This class is used to store several locations with use of {@link FixedSizeQueue}.
 */
public class BeaconHistory extends FixedSizeQueue<String> {
	private static final long serialVersionUID = 1L;
	private final static int maxBeaconHistory = 5; // The number of positions to remember in memory

	public BeaconHistory() {
		super(maxBeaconHistory);
	}

	/**
	 * Skips a position equal to the newest stored one, ignoring case, so consecutive repeats are
	 * not stored. Returns whether it was added.
	 */
	public boolean addNewBeaconLocation(String pos) {
		boolean add = true;
		String lastPos = getNewest();
		if (lastPos != null && lastPos.equalsIgnoreCase(pos)) {
			add = false;
		} else {
			add(pos);
		}
		return add;
	}

	public String[] getPositionHistory() {
		return toArray(new String[0]);
	}
}
