/*
 * Exercises DataModule against a backend server that is compiled from source and started inside
 * the test process. It also provides startBackend and waitFor, which BackspinSdkDataTest reuses.
 * Each test builds its module through dataModule, which starts a new server and stores it so
 * stopServer can shut it down. Callbacks write into an AtomicReference. waitFor keeps running the
 * Robolectric main looper until a value appears, so callbacks posted to the main thread get
 * delivered while the test thread waits.
 */
package com.brinovo.android.backspin.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.brinovo.android.backspin.common.config.DataConfig;
import com.brinovo.android.backspin.common.data.error.DataError;
import com.brinovo.android.backspin.common.utils.GsonUtil;
import com.brinovo.android.backspin.common.utils.usecase.UseCase;
import com.brinovo.android.backspin.data.source.local.BckspnDatabase;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import javax.tools.ToolProvider;

import di.ServiceProvider;
import dravenia.GetBeaconsUseCase;
import usecase.GetRootVenuesUseCase;

/**
 * The DataModule against the backend stand-in (stubs/server), started in this process on a free
 * port of 127.0.0.1; the helpers serve the SDK-level test too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataModuleTest {

    /**
     * The key the backend accepts. The other key used in this class is rejected with
     * NOT_AUTHORIZED.
     */
    private static final String KEY = "c3RhbmQtaW4ta2V5";

    /**
     * Null when a test has already stopped and cleared it, which is why stopServer checks it
     * first.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void failedRegistrationFailsEveryLaterCall() throws Exception {
        // Building the module with the rejected key does not throw; the failure only reaches the
        // callbacks.
        DataModule data = dataModule("d3Jvbmc=");

        AtomicReference<DataError> error = new AtomicReference<>();
        data.getRootVenues(true, new UseCase.UseCaseCallback<GetRootVenuesUseCase.Response>() {
            @Override
            public void onSuccess(GetRootVenuesUseCase.Response response) {
            }

            @Override
            public void onError(DataError failure) {
                error.set(failure);
            }
        });
        waitFor(error);
        assertEquals(DataError.NOT_AUTHORIZED, error.get());
        // The failed registration stays: later calls fail at once with the same error.
        error.set(null);
        // Resetting error first makes waitFor wait for this call's own callback instead of
        // returning at once on the earlier value.
        data.getBeacons(10, true, new UseCase.UseCaseCallback<GetBeaconsUseCase.Response>() {
            @Override
            public void onSuccess(GetBeaconsUseCase.Response response) {
            }

            @Override
            public void onError(DataError failure) {
                error.set(failure);
            }
        });
        waitFor(error);
        assertEquals(DataError.NOT_AUTHORIZED, error.get());
        // getBeaconById answers directly, without a callback, and after the failed registration it
        // has no beacon 101.
        assertNull(data.getBeaconById(101));
    }

    @Test
    public void forcedUpdateWithoutBackendReportsTheError() throws Exception {
        DataModule data = dataModule(KEY);
        AtomicReference<Object> answer = new AtomicReference<>();
        // Waiting here ensures registration has finished before the server is stopped below.
        data.getRootVenues(true, answerInto(answer));
        waitFor(answer);
        // Registered; with the backend gone the forced check fails, and that error is reported.
        server.stop(0);
        // Clearing server keeps stopServer from stopping it a second time.
        server = null;
        // Cleared so that waitFor waits for the getBeacons answer and does not return on the venue
        // list.
        answer.set(null);
        data.getBeacons(10, true, answerInto(answer));
        waitFor(answer);
        assertEquals(DataError.SERVER_REQUEST_FAILED, answer.get());
    }

    /** A callback that puts the response or the error into answer. */
    private static <R> UseCase.UseCaseCallback<R> answerInto(AtomicReference<Object> answer) {
        // An untyped holder can take either a response of type R or a DataError. The tests tell
        // them apart with assertEquals.
        return new UseCase.UseCaseCallback<R>() {
            @Override
            public void onSuccess(R response) {
                answer.set(response);
            }

            @Override
            public void onError(DataError failure) {
                answer.set(failure);
            }
        };
    }

    /**
     * Starts a fresh backend and builds a DataModule pointed at its port with the given key. The
     * Room database and the SharedPreferences are both named from the config's connection
     * identifier.
     */
    private DataModule dataModule(String key) throws Exception {
        server = startBackend();
        Context context = RuntimeEnvironment.getApplication();
        DataConfig config = new DataConfig("http://127.0.0.1:" + server.getAddress().getPort(), key);
        return new DataModule.Builder(context, config, ServiceProvider.INSTANCE.createHttpClientBuilder(config),
                GsonUtil.INSTANCE.getGson(), BckspnDatabase.Companion.create(context, config.getConnectionIdentifier()),
                context.getSharedPreferences(config.getConnectionIdentifier() + "1009", Context.MODE_PRIVATE)).build();
    }

    /** Compiles the single-file stand-in and starts it with its data file. */
    public static HttpServer startBackend() throws Exception {
        // Each call compiles into a new temporary directory, so every server class is loaded fresh
        // by its own class loader.
        File out = Files.createTempDirectory("backend").toFile();
        // A nonzero compiler exit code fails the test here. The source path is relative to the
        // working directory, so tests must run from the directory that holds stubs/server.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.getPath(),
                "stubs/server/PositioningBackend.java"));
        // With the platform class loader as parent, the compiled class sees JDK classes but
        // nothing from the test classpath.
        Class<?> backend = new URLClassLoader(new java.net.URL[]{out.toURI().toURL()}, ClassLoader.getPlatformClassLoader())
                .loadClass("PositioningBackend");
        String json = Files.readString(Path.of("stubs/server/positioning-data.json"));
        // The server class has a static start method that takes the JSON text and a port. Port 0
        // asks for any free port, and callers read it back through getAddress.
        return (HttpServer) backend.getMethod("start", String.class, int.class).invoke(null, json, 0);
    }

    public static void waitFor(AtomicReference<?> answer) throws InterruptedException {
        // Gives up after 15 seconds, and the assertion below then fails with the message no
        // answer.
        long end = System.currentTimeMillis() + 15000;
        while (answer.get() == null && System.currentTimeMillis() < end) {
            // Under Robolectric, tasks posted to the main looper run only when it is idled. Each
            // round therefore delivers any callbacks the module has posted there.
            shadowOf(Looper.getMainLooper()).idle();
            // Sleeping between rounds leaves worker threads time for their network and database
            // work.
            Thread.sleep(10);
        }
        assertTrue("no answer", answer.get() != null);
    }
}
