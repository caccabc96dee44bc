/*
 * Runs the public SDK entry end to end against a backend server started in this process by
 * DataModuleTest.startBackend. init connects with a key and hands the listener either the root
 * venue list or a DataError. load then fills the SDK's data, so its beacons, levels and rooms can
 * be read. Each test goes through the private init, which starts the server and blocks in
 * DataModuleTest.waitFor until the listener answers. finish shuts down the SDK and then the
 * server.
 */
package com.brinovo.android.backspin.api;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.brinovo.android.backspin.common.data.error.DataError;
import com.brinovo.android.backspin.common.model.Beacon;
import com.brinovo.android.backspin.common.model.venue.RootVenue;
import com.brinovo.android.backspin.common.model.venue.Venue;
import com.brinovo.android.backspin.data.DataModuleTest;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The SDK's own entry: init with a connection config for the backend stand-in, pick the root venue
 * by name, load it and read its beacons, levels and rooms.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BackspinSdkDataTest {

    /**
     * Set in init, which both tests call, so finish always has a server to stop.
     */
    private HttpServer server;

    @After
    public void finish() {
        BackspinSdk.finish();
        server.stop(0);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void loadsTheRootVenueNamedInTheSettings() throws Exception {
        // init blocks until the listener answers. With the accepted key the answer holds the List
        // of root venues, which the unchecked cast below relies on.
        AtomicReference<Object> answer = init("c3RhbmQtaW4ta2V5");
        // clinic stays null if no root venue is named Clinic. If several are, the last match wins.
        RootVenue clinic = null;
        for (RootVenue venue : (List<RootVenue>) answer.get()) {
            if (venue.getName().equals("Clinic")) {
                clinic = venue;
            }
        }

        AtomicReference<Object> loaded = new AtomicReference<>();
        // The listener stores TRUE or the DataError, so any outcome gives a non-null value that
        // ends waitFor. The comparison with TRUE then turns an error into a failed assertion that
        // shows the error.
        BackspinSdk.Data.load(clinic, true, new DataLoadedListener() {
            @Override
            public void onSuccess() {
                loaded.set(Boolean.TRUE);
            }

            @Override
            public void onError(DataError error) {
                loaded.set(error);
            }
        });
        DataModuleTest.waitFor(loaded);
        assertEquals(Boolean.TRUE, loaded.get());

        // The expected counts and names come from the backend's data file. rooms.get(1) relies on
        // the order in which getVenues returns the rooms.
        List<Beacon> beacons = BackspinSdk.Data.getBeacons();
        assertEquals(2, beacons.size());
        assertEquals("Entrance", beacons.get(0).getName());
        assertEquals(2, BackspinSdk.Data.getLevels().size());
        List<Venue> rooms = BackspinSdk.Data.getVenues();
        assertEquals("Ward A", rooms.get(1).getName());
        // The room's first venue location must lie on level 1.
        assertEquals(1, rooms.get(1).getVenueLocations().iterator().next().getLevelNumber());
    }

    @Test
    public void wrongKeyReachesTheListener() throws Exception {
        // With a key the backend rejects, init's listener gets NOT_AUTHORIZED instead of a venue
        // list.
        assertEquals(DataError.NOT_AUTHORIZED, init("d3Jvbmc=").get());
    }

    /**
     * Starts a fresh backend on a free port, points the SDK at it with the given key and waits up
     * to 15 seconds for the root venue listener. The returned reference holds either the List of
     * root venues or the DataError.
     */
    private AtomicReference<Object> init(String key) throws Exception {
        server = DataModuleTest.startBackend();
        AtomicReference<Object> answer = new AtomicReference<>();
        BackspinSdk.init(RuntimeEnvironment.getApplication(),
                new ConnectionConfig(key, "http://127.0.0.1:" + server.getAddress().getPort()),
                new RootVenuesLoadedListener() {
                    @Override
                    public void onRootVenuesLoaded(List<RootVenue> rootVenues) {
                        answer.set(rootVenues);
                    }

                    @Override
                    public void onError(DataError error) {
                        answer.set(error);
                    }
                });
        DataModuleTest.waitFor(answer);
        return answer;
    }
}
