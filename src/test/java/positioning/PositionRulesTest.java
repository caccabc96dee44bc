/*
 * Pins down the positioning rules with hand-built scans. It covers level detection by two
 * detectors, the RSSI and strongest-N filters, the distance sanity filter, the position
 * calculator, the publish-interval filter, and zone filtering with its history. scan wraps a
 * Beacon with a given minor, level, coordinates, navigation flag and signal, always under major
 * 100. parameters wraps the scans and a PositioningConfig in PositionParameters and leaves every
 * other input empty, null, false or 0.
 */
package positioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.brinovo.android.backspin.common.config.PositioningConfig;
import com.brinovo.android.backspin.common.model.Beacon;
import com.brinovo.android.backspin.common.model.position.IndoorLocation;
import com.brinovo.android.backspin.common.model.position.LatLng;
import com.brinovo.android.backspin.position.model.Position;
import com.brinovo.android.backspin.position.model.PositionFilterZone;
import com.brinovo.android.backspin.position.model.PositionSource;
import com.brinovo.android.backspin.position.model.PositionZoneFiltering;
import com.brinovo.android.backspin.scan.model.BeaconScanResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import calsator.PositionPublishFilter;
import garreza.RssiFilterKt;
import garreza.SaneBeaconFilterKt;
import garreza.StrongestBeaconFilterKt;
import kotlin.Unit;
import selmetia.LevelDetector;
import selmetia.ScoreLevelDetector;

/**
 * The rules the SDK positions by: which level the scanned beacons put the user on, which beacons
 * the filters keep, and when a position is published.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PositionRulesTest {

    /**
     * The beacon's id equals its minor. The given rssi fills two constructor slots, next to a tx
     * power of -59.
     */
    private static BeaconScanResult scan(int minor, int level, double latitude, double longitude, int rssi, boolean navigation) {
        Beacon beacon = new Beacon();
        beacon.setId(minor);
        beacon.setUuid("f7826da6-4fa2-4e98-8024-bc5b71e0893e");
        beacon.setMajor(100);
        beacon.setMinor(minor);
        beacon.setLevelNumber(level);
        beacon.setLatitude(latitude);
        beacon.setLongitude(longitude);
        beacon.setNavigation(navigation);
        beacon.setCrypto("NONE");
        return new BeaconScanResult(beacon, System.currentTimeMillis(), rssi, rssi, -59, 1.0, 3);
    }

    private static PositionParameters parameters(PositioningConfig config, List<BeaconScanResult> scans) {
        // Only the config, the current time and the scans vary between calls.
        return new PositionParameters(Collections.emptyList(), Collections.emptyList(), config,
                System.currentTimeMillis(), scans, null, null, false, 0, null);
    }

    @Test
    public void levelIsTheOneWhoseBeaconsAreHeardBest() {
        PositioningConfig config = new PositioningConfig();
        // Ground-floor beacons are heard at -60 to -64 and first-floor ones at -75 to -79, so
        // level 0 must win.
        List<BeaconScanResult> groundFloorLoudest = Arrays.asList(
                scan(1, 0, 47.3701, 8.5401, -60, true), scan(2, 0, 47.3701, 8.5402, -62, true),
                scan(3, 0, 47.3702, 8.5401, -64, true), scan(4, 1, 47.3703, 8.5403, -75, true),
                scan(5, 1, 47.3703, 8.5404, -77, true), scan(6, 1, 47.3704, 8.5403, -79, true));
        // With one beacon per level, the -58 on level 1 beats the -80 on level 0.
        List<BeaconScanResult> firstFloorLoudest = Arrays.asList(
                scan(1, 0, 47.3701, 8.5401, -80, true), scan(4, 1, 47.3703, 8.5403, -58, true));

        assertEquals(0, new LevelDetector().detect(parameters(config, groundFloorLoudest)));
        assertEquals(1, new LevelDetector().detect(parameters(config, firstFloorLoudest)));
        // The score detector gives the same level for the ground-floor case. The Unit lambda it
        // receives does nothing.
        assertEquals(0, new ScoreLevelDetector(() -> Unit.INSTANCE).detect(parameters(config, groundFloorLoudest)));
    }

    @Test
    public void scoreLevelTakesTheOnlyLevelHeardEvenBelowMinus120() {
        List<BeaconScanResult> faint = Collections.singletonList(scan(4, 1, 47.3703, 8.5403, -125, true));

        // The single beacon at -125 is weaker than -120, yet it still gives level 1 because it is
        // the only level heard.
        assertEquals(1, new ScoreLevelDetector(() -> Unit.INSTANCE).detect(parameters(new PositioningConfig(), faint)));
    }

    @Test
    public void filtersKeepTheStrongestSensibleBeacons() {
        // RSSI values of -60, -65, -70 and -90, all on level 0 at zero coordinates. With factor
        // 1.1, -60 and -65 pass while -70 and -90 drop.
        List<BeaconScanResult> scans = Arrays.asList(scan(1, 0, 0, 0, -60, true), scan(2, 0, 0, 0, -65, true),
                scan(3, 0, 0, 0, -70, true), scan(4, 0, 0, 0, -90, true));

        // A factor of 1.1 keeps what is stronger than 1.1 times the strongest RSSI (-66).
        assertEquals(2, RssiFilterKt.filterByRssi(scans, 1.1).size());
        // A factor of 1 or less switches the filter off.
        assertEquals(4, RssiFilterKt.filterByRssi(scans, 1.0).size());
        // Keeping 3 returns the first three scans, which are also the three strongest. Asking for
        // 9 returns all four.
        assertEquals(scans.subList(0, 3), StrongestBeaconFilterKt.limitToStrongest(scans, 3));
        assertEquals(4, StrongestBeaconFilterKt.limitToStrongest(scans, 9).size());
    }

    @Test
    public void calculatorPositionsOnNavigationBeaconsOnly() {
        PositioningConfig config = new PositioningConfig();
        // The publish interval is lowered to 1 before the calculator is built, and with it the
        // first valid calculation below already gives a position.
        config.getPositionPublishInterval().setValue(1);
        // The second lambda passes each location through unchanged.
        PositionCalculator calculator = new PositionCalculator(() -> Unit.INSTANCE, location -> location);

        // The only beacon is not a navigation beacon, so nothing is positioned and the result is
        // null.
        assertNull(calculator.calculate(parameters(config,
                Collections.singletonList(scan(1, 0, 47.3701, 8.5401, -60, false)))));

        // A single navigation beacon puts the position on that beacon's own coordinates and level.
        Position position = calculator.calculate(parameters(config,
                Collections.singletonList(scan(1, 0, 47.3701, 8.5401, -60, true))));
        assertEquals(47.3701, position.getLatitude(), 1e-6);
        assertEquals(8.5401, position.getLongitude(), 1e-6);
        assertEquals(0, position.getLevelNumber());
    }

    @Test
    public void publishFilterWaitsForItsIntervalButNotOnALevelChange() {
        PositionPublishFilter filter = new PositionPublishFilter();
        IndoorLocation ground = new IndoorLocation(47.3701, 8.5401, 0);

        // With interval 3, the first two calls for the same location return false and the third
        // returns true.
        assertFalse(filter.shouldPublish(ground, 3));
        assertFalse(filter.shouldPublish(ground, 3));
        assertTrue(filter.shouldPublish(ground, 3));
        // A location on another level is published right after the previous publish, without
        // waiting for the interval.
        assertTrue(filter.shouldPublish(new IndoorLocation(47.3701, 8.5401, 1), 3));
    }

    @Test
    public void saneDistanceFilterDropsOnlyTheOutlyingBeacon() {
        // The first three beacons lie within a few meters of each other. Beacon 4 is 0.0009
        // degrees of latitude further north, about 100 m.
        List<BeaconScanResult> scans = Arrays.asList(scan(1, 0, 47.37010, 8.54010, -60, true),
                scan(2, 0, 47.37011, 8.54012, -62, true), scan(3, 0, 47.37012, 8.54010, -64, true),
                scan(4, 0, 47.37100, 8.54010, -66, true));

        // The outlier is dropped, and the three close beacons keep their order.
        assertEquals(scans.subList(0, 3), SaneBeaconFilterKt.filterSaneBeacons(scans, 4, 5.0));
    }

    @Test
    public void activeZoneKeepsOnlyItsBeaconsWhileTheUserStaysInside() {
        // One square zone from 47.3700/8.5400 to 47.3710/8.5410. Its number 7 matches the 7 given
        // to PositionZoneFiltering.
        List<PositionFilterZone> zones = Collections.singletonList(new PositionFilterZone("hall", "example.test", 7, false,
                new ArrayList<>(Arrays.asList(new LatLng(47.3700, 8.5400), new LatLng(47.3700, 8.5410),
                        new LatLng(47.3710, 8.5410), new LatLng(47.3710, 8.5400))), 0, 0));
        // inside sits at the square's center. outside lies 0.002 degrees north of the square's
        // edge.
        Position inside = new Position(47.3705, 8.5405, 0, 0L, 0.0, null, PositionSource.UNKNOWN);
        Position outside = new Position(47.3730, 8.5405, 0, 0L, 0.0, null, PositionSource.UNKNOWN);
        // Beacon a lies inside the square; b, at latitude 47.3712, lies just north of it.
        BeaconScanResult a = scan(1, 0, 47.3703, 8.5405, -60, true);
        BeaconScanResult b = scan(2, 0, 47.3712, 8.5405, -90, true);
        List<BeaconScanResult> both = Arrays.asList(a, b);

        // Five scans inside, each of a single beacon, activate the zone; beacons outside it drop out.
        PositionZoneFiltering filtering = new PositionZoneFiltering("https://example.test/api", 7, zones);
        for (int i = 0; i < 5; i++) filtering.filter(inside, Collections.singletonList(a), 3);
        // With the zone active, b drops out of the pair because it lies outside the square.
        assertEquals(Collections.singletonList(a), filtering.filter(inside, both, 3));
        // Once the scans put the user outside as often as inside, the zone turns off again.
        for (int i = 0; i < 5; i++) filtering.filter(outside, Collections.singletonList(b), 3);
        // At this point six inside scans and five outside ones have been seen. This call still
        // returns nothing because the zone filters b out, and only the next outside scan finds the
        // zone off and keeps b.
        assertEquals(Collections.emptyList(), filtering.filter(outside, Collections.singletonList(b), 3));
        assertEquals(Collections.singletonList(b), filtering.filter(outside, Collections.singletonList(b), 3));

        // With a full history every new scan still counts.
        filtering = new PositionZoneFiltering("https://example.test/api", 7, zones);
        for (int i = 0; i < 20; i++) filtering.filter(outside, both, 3);
        for (int i = 0; i < 4; i++) filtering.filter(inside, both, 3);
        // After twenty outside scans, five inside scans in a row still activate the zone and drop
        // b, the same count that activated the fresh filter above.
        assertEquals(Collections.singletonList(a), filtering.filter(inside, both, 3));
    }
}
