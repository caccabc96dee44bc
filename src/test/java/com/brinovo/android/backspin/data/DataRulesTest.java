/*
 * Checks the storage and mapping rules beneath the data path directly, without a server. It covers
 * the beacon local source's save, read and delete with its modification stamp, and AssetDao
 * queries filtered by scope and id lists. It also covers entity-to-model mapping in
 * EntityModelMappingKt and the analytics sync. The helpers save and read return their
 * AtomicReference's value as soon as the call returns. These tests therefore rely on the sources
 * invoking their callbacks before returning.
 */
package com.brinovo.android.backspin.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.brinovo.android.backspin.analytics.data.AnalyticsDatabase;
import com.brinovo.android.backspin.analytics.model.AnalyticsEventEntity;
import com.brinovo.android.backspin.api.utils.EntityModelMappingKt;
import com.brinovo.android.backspin.common.data.error.DataError;
import com.brinovo.android.backspin.common.model.Beacon;
import com.brinovo.android.backspin.common.model.venue.RootScopeData;
import com.brinovo.android.backspin.common.model.venue.Venue;
import com.brinovo.android.backspin.common.model.venue.VenueLocation;
import com.brinovo.android.backspin.data.entities.AssetEntity;
import com.brinovo.android.backspin.data.entities.AssetLinkEntity;
import com.brinovo.android.backspin.data.entities.AssetZoneAlarmEntity;
import com.brinovo.android.backspin.data.entities.BeaconEntity;
import com.brinovo.android.backspin.data.entities.Beacons;
import com.brinovo.android.backspin.data.entities.GeoPoint;
import com.brinovo.android.backspin.data.entities.LinkEntity;
import com.brinovo.android.backspin.data.entities.VenueEntity;
import com.brinovo.android.backspin.data.entities.VenueLocationEntity;
import com.brinovo.android.backspin.data.source.local.BckspnDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import dao.AssetDao;
import datasource.CompletionCallback;
import datasource.DataCallback;
import dorlavex.AnalyticsLocalDataSourceImpl;
import dorlavex.AnalyticsRepository;
import dorlavex.UploadCallback;
import eventdb.EventDao;
import obridex.BeaconLocalDataSourceImpl;

/**
 * The rules the data path rests on: what the local sources store and reset, the asset queries
 * with id lists, and how entities become models.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataRulesTest {

    /**
     * JUnit makes a new instance for each test, so each test opens the database named rules anew.
     * Scope 10 is the scope every helper and query below uses.
     */
    private final BckspnDatabase db = BckspnDatabase.Companion.create(RuntimeEnvironment.getApplication(), "rules");

    @Test
    public void beaconSourceStoresWithStampAndResetsOnDelete() {
        // The root scope DAO holds the per-scope modification stamp that reads return alongside
        // the beacons.
        BeaconLocalDataSourceImpl beacons = new BeaconLocalDataSourceImpl(db.beaconDao(), db.rootScopeDao());
        // An empty beacon list is refused with INSERT_EMPTY_BEACON_LIST_NOT_ALLOWED rather than
        // stored.
        assertEquals(DataError.INSERT_EMPTY_BEACON_LIST_NOT_ALLOWED,
                save(beacons, new Beacons("2024-01-01T00:00:00", Collections.emptyList())));

        // A null from save means onError never ran.
        assertNull(save(beacons, new Beacons("2024-01-01T00:00:00", Collections.singletonList(beacon(1)))));
        // The second save finds the scope's stamp row and updates it.
        assertNull(save(beacons, new Beacons("2024-02-01T00:00:00", Collections.singletonList(beacon(2)))));
        // Both saves are kept: the beacons with minor 1 and 2 (ids 101 and 102) are both stored.
        // The stamp is the one from the later save.
        Beacons stored = read(beacons);
        assertEquals("2024-02-01T00:00:00", stored.getModifiedAt());
        assertEquals(2, stored.getBeacons().size());

        // Deleting scope 10 empties its beacons and resets the stamp to a fixed default string
        // rather than to null.
        beacons.deleteBeacons(10);
        stored = read(beacons);
        assertEquals("1970-01-01T00:00:00", stored.getModifiedAt());
        assertTrue(stored.getBeacons().isEmpty());
    }

    @Test
    public void assetQueriesSelectAndDeleteByTheGivenIds() {
        AssetDao assets = db.assetDao();
        // Three assets in scope 10, with external ids x1, x2 and x3.
        assets.insertAssets(Arrays.asList(asset("a", "x1"), asset("b", "x2"), asset("c", "x3")));
        // getAssets matches the listed external ids, so x1 and x3 select assets a and c, in that
        // order, and skip b.
        assertEquals(Arrays.asList("a", "c"), Arrays.asList(
                assets.getAssets(10, Arrays.asList("x1", "x3")).get(0).id,
                assets.getAssets(10, Arrays.asList("x1", "x3")).get(1).id));
        // The scope is part of the query: scope 11 gives nothing even for a listed external id.
        assertTrue(assets.getAssets(11, Collections.singletonList("x1")).isEmpty());

        assets.insertZoneAlarms(Arrays.asList(alarm("a"), alarm("b")));
        // Only the alarm of asset a is removed; b's alarm remains.
        assets.deleteZoneAlarmsByAssetIds(Collections.singletonList("a"));
        assertEquals("b", assets.getZoneAlarms(10).get(0).assetId);
        assertEquals(1, assets.getZoneAlarms(10).size());
        // A generated id, and the zone links survive the round trip.
        assertTrue(assets.getZoneAlarms(10).get(0).id > 0);
        assertEquals("z", assets.getZoneAlarms(10).get(0).zones.get(0).id);
    }

    @Test
    public void entitiesBecomeModelsWithBackLinks() {
        // The identifier joins the uuid, major and minor with dashes. The upper-case uuid from
        // beacon(7) comes out lower case, followed by 100 and 7.
        Beacon beacon = EntityModelMappingKt.toModel(beacon(7));
        assertEquals("f7826da6-4fa2-4e98-8024-bc5b71e0893e-100-7", beacon.getBeaconIdentifier());
        assertTrue(beacon.isNavigation());
        assertEquals(Integer.valueOf(-59), beacon.getTxPower());

        // A venue entity in scope 10 with one location on level 1 and one category link.
        VenueEntity entity = new VenueEntity();
        entity.id = 401;
        entity.scopeId = 10;
        entity.name = "Ward A";
        VenueLocationEntity location = new VenueLocationEntity();
        location.levelNumber = 1;
        location.polygon = Arrays.asList(new GeoPoint(47.0, 8.0), new GeoPoint(47.1, 8.1));
        entity.venueLocations = Collections.singletonList(location);
        entity.categories = Collections.singletonList(new LinkEntity(5));
        Venue venue = EntityModelMappingKt.toModel(entity, "http://server");
        VenueLocation mapped = venue.getVenueLocations().iterator().next();
        // Each mapped location points back to the same Venue object that holds it.
        assertSame(venue, mapped.getParentVenue());
        assertEquals(1, mapped.getLevelNumber());
        // Category links turn the numeric child id 5 into the string "5" and take scope 10 from
        // the venue entity.
        assertEquals("5", venue.getVenueCategoryLinks().iterator().next().getChildId());
        assertEquals(10, venue.getVenueCategoryLinks().iterator().next().getScopeId());

        // Missing sections give empty collections without a stamp.
        com.brinovo.android.backspin.data.entities.RootScopeData data = new com.brinovo.android.backspin.data.entities.RootScopeData();
        // Only the beacon section is set; the venue section stays unset.
        data.setBeacons(new Beacons("2024-01-01T00:00:00", Collections.singletonList(beacon(1))));
        RootScopeData model = EntityModelMappingKt.toModel(data, "http://server");
        // A set section keeps both its stamp and its items in the model.
        assertEquals("2024-01-01T00:00:00", model.getBeacons().getModifiedAt());
        assertEquals(1, model.getBeacons().getItems().size());
        assertNull(model.getVenues().getModifiedAt());
        assertTrue(model.getVenues().getItems().isEmpty());
    }

    @Test
    public void locationWithoutCenterHasNoIndoorLocation() {
        // This location has an empty string and empty lists; with no center, getIndoorLocation
        // returns null.
        VenueLocation location = new VenueLocation(501, "2024-01-01T00:00:00", 1, true, "", "Ward A",
                Collections.emptyList(), Collections.emptyList());
        assertNull(location.getIndoorLocation());
    }

    @Test
    public void syncKeepsTheEventSavedDuringTheUpload() {
        Application app = RuntimeEnvironment.getApplication();
        // The analytics events live in a separate Room database from the data path's.
        EventDao events = AnalyticsDatabase.Companion.create(app, "rules-analytics").analyticsDao();
        // One event with timestamp 1 is stored before the sync starts.
        events.insert(new AnalyticsEventEntity(0, 1L, "t", 7, 3, "k", "http://server/", "{}"));
        // The uploader lambda stores a second event with timestamp 2 while the upload is in
        // progress, then reports success. After the sync, the first stored event must be the newer
        // one.
        new AnalyticsRepository((uploaded, callback) -> {
            events.insert(new AnalyticsEventEntity(0, 2L, "t", 7, 3, "k", "http://server/", "{}"));
            callback.onSuccess();
        }, new AnalyticsLocalDataSourceImpl(events, app.getSharedPreferences("rules-analytics", 0))).syncEvents(new UploadCallback() {
            @Override
            public void onUploaded(int uploadedEvents) {
            }

            @Override
            public void onError(DataError error) {
            }
        });
        assertEquals(2L, events.getAll().get(0).timestamp);
    }

    /**
     * A beacon entity in scope 10 with id 100 plus the minor and major 100. It has navigation on,
     * crypto NONE and tx power -59, and its uuid is written in upper case.
     */
    private static BeaconEntity beacon(int minor) {
        BeaconEntity beacon = new BeaconEntity();
        beacon.id = 100 + minor;
        beacon.scopeId = 10;
        beacon.uuid = "F7826DA6-4FA2-4E98-8024-BC5B71E0893E";
        beacon.major = 100;
        beacon.minor = minor;
        beacon.navigation = true;
        beacon.crypto = "NONE";
        beacon.txPower = -59;
        return beacon;
    }

    private static AssetEntity asset(String id, String externalId) {
        // The same id also fills the fifth constructor argument. Scope 10 matches the scope that
        // getAssets is queried with.
        return new AssetEntity(id, "2024-01-01T00:00:00", 10, externalId, id, null, new HashMap<>());
    }

    private static AssetZoneAlarmEntity alarm(String assetId) {
        // Id 0 lets the database assign the id. Each alarm links to the single zone z.
        return new AssetZoneAlarmEntity(0, "2024-01-01T00:00:00", assetId, 10, true, "ENTER",
                Collections.singletonList(new AssetLinkEntity("z")));
    }

    /**
     * Returns the error the save reported, or null on success. This works only because the
     * reference is read right after saveBeacons returns.
     */
    private static DataError save(BeaconLocalDataSourceImpl beacons, Beacons entities) {
        AtomicReference<DataError> error = new AtomicReference<>();
        beacons.saveBeacons(10, entities, new CompletionCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(DataError failure) {
                error.set(failure);
            }
        });
        return error.get();
    }

    /**
     * Reads scope 10's beacons and stamp. An error leaves the result null.
     */
    private static Beacons read(BeaconLocalDataSourceImpl beacons) {
        AtomicReference<Beacons> result = new AtomicReference<>();
        beacons.getBeacons(10, new DataCallback<Beacons>() {
            @Override
            public void onSuccess(Beacons data) {
                result.set(data);
            }

            @Override
            public void onError(DataError error) {
            }
        });
        return result.get();
    }
}
