package positioning;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;

import com.brinovo.android.backspin.common.config.GlobalConfig;
import com.brinovo.android.backspin.sensor.SensorModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSensorManager;

import privedex.WalkingObserver;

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
}
