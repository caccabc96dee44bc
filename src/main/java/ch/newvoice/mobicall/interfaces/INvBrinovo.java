package ch.newvoice.mobicall.interfaces;

import com.brinovo.android.backspin.common.model.Beacon;
import com.brinovo.android.backspin.common.model.venue.VenueLocation;
import com.brinovo.android.backspin.position.model.Position;

import java.util.List;

/**
 * Takes the positioning library's own Beacon and Position types, unlike IBrinovoListener and
 * IPositionChanged.
 */
public interface INvBrinovo {
    void onNewBrinovoLocation(VenueLocation venueLocation);
    void onNewPosition(Position nvPosition);
    void onInitStateChanged();
    void onBeaconsScanned(List<Beacon> scannedBeacons);
}
