// Stand-in for the AltBeacon library: the called members only. A region matches a beacon when each
// non-null identifier equals the beacon's identifier at that place.
package org.altbeacon.beacon;

import java.util.Arrays;
import java.util.List;

public class Region {
    private final String mUniqueId;
    private final List<Identifier> mIdentifiers;

    public Region(String uniqueId, Identifier id1, Identifier id2, Identifier id3) {
        mUniqueId = uniqueId;
        mIdentifiers = Arrays.asList(id1, id2, id3);
    }

    public String getUniqueId() {
        return mUniqueId;
    }

    public boolean matchesBeacon(Beacon beacon) {
        for (int i = 0; i < mIdentifiers.size(); i++) {
            Identifier wanted = mIdentifiers.get(i);
            if (wanted == null) {
                continue;
            }
            Identifier actual = i < beacon.getIdentifiers().size() ? beacon.getIdentifier(i) : null;
            if (!wanted.equals(actual)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Region && mUniqueId.equals(((Region) o).mUniqueId);
    }

    @Override
    public int hashCode() {
        return mUniqueId.hashCode();
    }

    @Override
    public String toString() {
        return "id1: " + mIdentifiers.get(0) + " id2: " + mIdentifiers.get(1) + " id3: " + mIdentifiers.get(2);
    }
}
