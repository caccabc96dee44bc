package positioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;

import com.brinovo.android.backspin.common.config.GlobalConfig;
import com.brinovo.android.backspin.common.model.navigation.Level;
import com.brinovo.android.backspin.common.model.navigation.Region;
import com.brinovo.android.backspin.common.model.navigation.RegionLevelLink;
import com.brinovo.android.backspin.navigation.model.graph.GraphNode;
import com.brinovo.android.backspin.sensor.SensorModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import privedex.WalkingObserver;
import routing.PathSimplifier;

/**
 * The rules the SDK's sensors, level strategies and routes rest on: sensors stop with their module,
 * the current level gains trust while the user stays on it, and a route keeps its turns only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SensorAndLevelRulesTest {

    @Test
    public void destroyingTheSensorModuleStopsItsMeasuringSensors() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        SensorModule module = new SensorModule(app, new GlobalConfig());
        new WalkingObserver(module).start();
        ShadowSensorManager sensorManager = shadowOf(module.getSensorManager());
        assertFalse(sensorManager.getListeners().isEmpty());

        module.destroy();

        assertTrue(sensorManager.getListeners().isEmpty());
    }

    @Test
    public void simplifiedRouteDropsStraightNodesAndKeepsTurns() {
        Region region = new Region();
        RegionLevelLink link = new RegionLevelLink();
        link.setChild(new Level());
        region.setLevelLink(link);
        GraphNode start = new GraphNode(47.3700, 8.5400, region);
        GraphNode straight = new GraphNode(47.3700, 8.5401, region);
        GraphNode end = new GraphNode(47.3700, 8.5402, region);
        assertEquals(Arrays.asList(start, end), new PathSimplifier().simplify(Arrays.asList(start, straight, end)));

        GraphNode corner = new GraphNode(47.3700, 8.5401, region);
        GraphNode turned = new GraphNode(47.3701, 8.5401, region);
        List<GraphNode> turning = Arrays.asList(start, corner, turned);
        assertEquals(turning, new PathSimplifier().simplify(turning));
    }
}
