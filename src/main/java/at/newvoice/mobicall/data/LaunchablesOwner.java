/*
 * Holds the latest launchables and notifies every listener each time they are set. A newly added
 * listener receives the current value at once, which may be null before any set.
 */
package at.newvoice.mobicall.data;

import at.newvoice.mobicall.records.MSGLaunchables;
import at.newvoice.mobicall.utils.ListenerList;

import java.util.Vector;

public class LaunchablesOwner {

	private MSGLaunchables launchables;

	private final ListenerList<ILaunchablesChangedListener> listeners = new ListenerList<>();


	public MSGLaunchables getLaunchables() {
		return launchables;
	}

	public void setLaunchables(MSGLaunchables launchables) {
		this.launchables = launchables;
		// Listeners are notified even when null is set.
		listeners.runPerElement((listener) -> listener.onLaunchablesChanged(this.launchables));
	}

	/**
	 * @return the launchable at the given index of the received TAE-list
	 */
	public MSGLaunchables.Launch getTaeAtIndex(int index) {
		if (launchables == null) {
			return null;
		}
		final Vector<MSGLaunchables.Launch> list = launchables.getTAEList();
		// Example: with 3 entries, index 3 or −1 returns null.
		return index >= 0 && index < list.size() ? list.get(index) : null;
	}

	/**
	 * @return the launchable at the given index of the received Alarm-list
	 */
	public MSGLaunchables.Launch getAlarmAtIndex(int index) {
		if (launchables == null) {
			return null;
		}
		final Vector<MSGLaunchables.Launch> list = launchables.getAlarmList();
		return index >= 0 && index < list.size() ? list.get(index) : null;
	}

	public void addListener(ILaunchablesChangedListener listener) {
		// The immediate callback happens only when add reports true.
		if (listeners.add(listener)) {
			listener.onLaunchablesChanged(launchables);
		}
	}

	public void removeListener(ILaunchablesChangedListener listener) {
		listeners.remove(listener);
	}

	public interface ILaunchablesChangedListener {

		void onLaunchablesChanged(MSGLaunchables launchables);

	}

}
