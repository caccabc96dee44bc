/*
 * Each test builds real SDK objects on Robolectric's simulated Application and checks them only
 * through what can be observed from outside: the shadow sensor manager's listeners, the system job
 * scheduler's pending jobs, level score maps, graph callbacks and simplified node lists. The tests
 * share nothing but the constant empty beacon map, so their order does not matter. The graph tests
 * wait on latches with timeouts. The last graph test reads its list right after requestGraph, so
 * it expects a graph that is already generated to be delivered on the calling thread.
 */
package positioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.pm.PackageManager;

import com.brinovo.android.backspin.common.config.ConfigurationManager;
import com.brinovo.android.backspin.common.config.DataConfig;
import com.brinovo.android.backspin.common.config.GlobalConfig;
import com.brinovo.android.backspin.common.config.PositioningConfig;
import com.brinovo.android.backspin.common.model.CryptoV2KeyContainer;
import com.brinovo.android.backspin.common.model.navigation.Level;
import com.brinovo.android.backspin.common.model.navigation.Region;
import com.brinovo.android.backspin.common.model.navigation.RegionLevelLink;
import com.brinovo.android.backspin.navigation.model.graph.Graph;
import com.brinovo.android.backspin.navigation.model.graph.GraphNode;
import com.brinovo.android.backspin.scan.model.BeaconScanResult;
import com.brinovo.android.backspin.sensor.SensorModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import battery.BeaconBatteryScheduler;
import beaconscan.BeaconScanProcessor;
import detectionparameters.LevelParameters;
import kotlin.Unit;
import navigation.NavigationGraphManager;
import privedex.WalkingObserver;
import routing.PathSimplifier;
import selmetia.AltimeterLevelDetector;
import selmetia.CurrentLevelDetector;

/**
 * The rules the SDK's sensors, level strategies and routes rest on: sensors and battery scan jobs stop
 * with their module, the current level gains trust while the user stays on it, every graph request is
 * served, and a route keeps its turns only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SensorAndLevelRulesTest {

    /**
     * Passed as the beacon argument to every detect call, so no beacon evidence enters any level
     * score in these tests.
     */
    private static final Map<Integer, List<BeaconScanResult>> NO_BEACONS = Collections.emptyMap();

    @Test
    public void destroyingTheSensorModuleStopsItsMeasuringSensors() {
        Application app = RuntimeEnvironment.getApplication();
        // Declared before the module exists and before the walking observer starts, so the
        // simulated device reports an accelerometer; the non-empty listener check below depends on
        // that.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        SensorModule module = new SensorModule(app, new GlobalConfig());
        new WalkingObserver(module).start();
        // The shadow of the module's own SensorManager is used, so the checks see exactly the
        // listeners that the module registered and that destroy has to remove.
        ShadowSensorManager sensorManager = shadowOf(module.getSensorManager());
        // Guards the test: with no listeners at this point, the empty check after destroy would
        // pass trivially.
        assertFalse(sensorManager.getListeners().isEmpty());

        module.destroy();

        assertTrue(sensorManager.getListeners().isEmpty());
    }

    @Test
    public void batteryScanStopsItsJobsAfterTheFlagIsTurnedOff() {
        Application app = RuntimeEnvironment.getApplication();
        PositioningConfig config = new PositioningConfig();
        // The flag is on before start(); the test expects start to leave exactly two pending jobs
        // in the application's JobScheduler.
        config.getBeaconBatteryScanEnabled().setValue(true);
        BeaconBatteryScheduler scheduler = new BeaconBatteryScheduler(app, () -> config, new DataConfig("https://example.test/api", "key"),
                new BeaconScanProcessor(new GlobalConfig(), () -> config, Collections.emptyList(), new CryptoV2KeyContainer()));
        scheduler.start();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(2, jobs.getAllPendingJobs().size());

        // The flag is turned off before stop() is called; afterwards no pending job may remain for
        // the application.
        config.getBeaconBatteryScanEnabled().setValue(false);
        scheduler.stop();

        assertTrue(jobs.getAllPendingJobs().isEmpty());
    }

    @Test
    public void levelStrategiesTrustTheCurrentLevelOnceItHolds() {
        PositioningConfig config = new PositioningConfig();
        List<Level> levels = Collections.emptyList();

        CurrentLevelDetector current = new CurrentLevelDetector();
        // Two calls on the same detector, 5000 ms apart and both on level 0, must raise the level
        // 0 score, so the detector has to keep state between calls.
        double onArrival = current.detect(new LevelParameters(config, 1000L, null, levels), 0, NO_BEACONS).get(0);
        double later = current.detect(new LevelParameters(config, 6000L, null, levels), 0, NO_BEACONS).get(0);
        assertTrue(later > onArrival);

        // One reading a second with a 3 s bootup: level 0 boots, then 3.5 m up the level becomes 1
        // and the ground is reset there; the readings on the new ground take a second to settle.
        config.getScoreBasedSelmeTiaAltimeterSafetyInterval().setValue(3000.0);
        // The Kotlin function argument returns Unit and does nothing, so no side effect of the
        // detector reaches the test.
        AltimeterLevelDetector altimeter = new AltimeterLevelDetector(1.0, 3.5, () -> Unit.INSTANCE);
        // Timestamps run from 1000 to 12000 ms. The floor switches to 1 at index 5 (6000 ms),
        // right after the 3.5 reading at index 4. Index 7 (8000 ms) is 2000 ms after the switch,
        // inside the 3000 ms interval. The last call (12000 ms) is 6000 ms after it.
        double[] readings = {0, 0, 0, 0, 3.5, 3.5, 0.6, 0, 0, 0, 0, 0};
        int[] floors = {0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1};
        Map<Integer, Double> scores = null;
        for (int i = 0; i < readings.length; i++) {
            scores = altimeter.detect(new LevelParameters(config, 1000L * (i + 1), readings[i], levels), floors[i], NO_BEACONS);
            if (i == 7) {
                // Still within the bootup interval on level 1: no fresh score yet.
                assertNull(scores.get(1));
            }
        }
        // Only the map from the last call is checked. By then the readings on level 1 have stayed
        // at 0 for five calls, and the score must be exactly 100.
        assertEquals(Double.valueOf(100), scores.get(1));
    }

    @Test
    public void graphRequestedWhileWaitingListenersAreServedStillArrives() throws Exception {
        NavigationGraphManager manager = new NavigationGraphManager(new ConfigurationManager(new DataConfig("https://example.test/api", "key")));
        CountDownLatch late = new CountDownLatch(1);
        // The first callback starts a second request on another thread and joins it for at most
        // 500 ms, so that request arrives while the first listeners are still being served. The
        // join timeout keeps the callback from blocking forever if the request waits for it to
        // return.
        manager.requestGraph(false, graph -> {
            Thread other = new Thread(() -> manager.requestGraph(false, lateGraph -> late.countDown()));
            other.start();
            try {
                other.join(500);
            } catch (InterruptedException ignored) {
            }
        });
        // Generating from an empty list is what releases the first waiting listener.
        manager.generateGraphs(Collections.emptyList());

        // The 20 s wait covers a late callback that arrives only after the first callback has
        // returned, not just during the join.
        assertTrue(late.await(20, TimeUnit.SECONDS));
    }

    @Test
    public void aWaitingListenerChangesOnlyItsOwnGraph() throws Exception {
        NavigationGraphManager manager = new NavigationGraphManager(new ConfigurationManager(new DataConfig("https://example.test/api", "key")));
        Region region = new Region();
        RegionLevelLink link = new RegionLevelLink();
        link.setChild(new Level());
        region.setLevelLink(link);
        CountDownLatch served = new CountDownLatch(1);
        manager.requestGraph(false, graph -> {
            // The node is added to the graph handed to this listener. The test expects the next
            // request to still see an empty node list.
            graph.getNodes().add(new GraphNode(47.3700, 8.5400, region));
            served.countDown();
        });
        manager.generateGraphs(Collections.emptyList());
        assertTrue(served.await(120, TimeUnit.SECONDS));

        List<Graph> later = new ArrayList<>();
        // Reading index 0 at once needs the already generated graph to be passed synchronously;
        // otherwise get(0) throws.
        manager.requestGraph(false, later::add);
        assertTrue(later.get(0).getNodes().isEmpty());
    }

    @Test
    public void simplifiedRouteDropsStraightNodesAndKeepsTurns() {
        // All nodes share this one region, whose level link points to a single Level, so every
        // route here lies on one level.
        Region region = new Region();
        RegionLevelLink link = new RegionLevelLink();
        link.setChild(new Level());
        region.setLevelLink(link);
        // All three nodes share one latitude, with longitude steps of 0.0001. The middle node lies
        // on the straight line and must be dropped, which leaves start and end.
        GraphNode start = new GraphNode(47.3700, 8.5400, region);
        GraphNode straight = new GraphNode(47.3700, 8.5401, region);
        GraphNode end = new GraphNode(47.3700, 8.5402, region);
        assertEquals(Arrays.asList(start, end), new PathSimplifier().simplify(Arrays.asList(start, straight, end)));

        // The corner changes only the longitude from start, and turned changes only the latitude
        // from corner. That makes a right-angle turn, so all three nodes must stay.
        GraphNode corner = new GraphNode(47.3700, 8.5401, region);
        GraphNode turned = new GraphNode(47.3701, 8.5401, region);
        List<GraphNode> turning = Arrays.asList(start, corner, turned);
        assertEquals(turning, new PathSimplifier().simplify(turning));
    }
}
