/*
 * Robolectric runner that reads its build-system properties from a classpath resource instead of
 * the default lookup. Every test class annotated with it runs against the configuration that
 * resource describes.
 */
package at.newvoice.mobicall;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/** Runs a test in the watch program: src/wear/AndroidManifest.xml (NVWApplication) and target/wear.ap_. */
public class WearTestRunner extends RobolectricTestRunner {
    public WearTestRunner(Class<?> c) throws InitializationError {
        super(c);
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        try (InputStream in = WearTestRunner.class.getResourceAsStream("/com/android/tools/wear_test_config.properties")) {
            Properties p = new Properties();
            p.load(in);
            return p;
        } catch (IOException e) {
            // An I/O error while reading is rethrown unchecked, since the overridden method
            // declares no checked exceptions.
            throw new UncheckedIOException(e);
        }
    }
}
