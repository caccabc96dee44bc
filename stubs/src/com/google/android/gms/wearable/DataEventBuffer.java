/* Stand-in for play-services-wearable's DataEventBuffer (not served): the events of one delivery. */
package com.google.android.gms.wearable;

import java.util.Iterator;
import java.util.List;

public class DataEventBuffer implements Iterable<DataEvent> {
    private final List<DataEvent> events;

    DataEventBuffer(List<DataEvent> events) {
        this.events = events;
    }

    public int getCount() {
        return events.size();
    }

    public DataEvent get(int i) {
        return events.get(i);
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return events.iterator();
    }

    /**
     * Empty here; the real buffer's events are invalid after release.
     */
    public void release() {
    }
}
