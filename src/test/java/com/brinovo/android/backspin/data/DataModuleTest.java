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
import com.brinovo.android.backspin.common.model.venue.RootVenue;
import com.brinovo.android.backspin.common.utils.GsonUtil;
import com.brinovo.android.backspin.common.utils.usecase.UseCase;
import com.brinovo.android.backspin.data.entities.RootVenueEntity;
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
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import javax.tools.ToolProvider;

import di.ServiceProvider;
import dravenia.GetBeaconsUseCase;
import dravenia.RootScopeLevelsUseCase;
import dravenia.RootScopeVenuesUseCase;
import usecase.GetRootVenuesUseCase;

/**
 * The data path of the positioning SDK against the backend stand-in (stubs/server), started in
 * this process on a free port of 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataModuleTest {

    private static final String KEY = "c3RhbmQtaW4ta2V5";

    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void loadsRootVenueAndItsDataIntoTheDatabase() throws Exception {
        DataModule data = dataModule(KEY);

        GetRootVenuesUseCase.Response venues = await(callback -> data.getRootVenues(true, callback));
        RootVenueEntity entity = venues.getRootVenues().getRootVenues().get(0);
        assertEquals("Clinic", entity.name);
        assertEquals(10, entity.ownScopeId);
        assertEquals(3, data.appRegistration.result.appId);

        RootVenue rootVenue = new RootVenue();
        rootVenue.setOwnScopeId(entity.ownScopeId);
        assertTrue(await(callback -> data.updateRootVenueData(rootVenue, Collections.emptyList(), callback)));
        assertTrue(data.rootScopeDataExists(10));

        GetBeaconsUseCase.Response beacons = await(callback -> data.getBeacons(10, false, callback));
        assertEquals(2, beacons.getBeacons().getBeacons().size());
        assertEquals("Ward A", data.getBeaconById(102).name);
        RootScopeLevelsUseCase.ResponseValue levels = await(callback -> data.getLevels(10, false, callback));
        assertEquals("First floor", levels.getLevels().getLevels().get(1).levelName);
        RootScopeVenuesUseCase.ResponseValue rooms = await(callback -> data.getVenues(10, false, callback));
        assertEquals(2, rooms.getVenues().getVenues().size());
        assertEquals(4, data.getVenueByObjectRef("room-ward-a").venueLocations.get(0).polygon.size());
    }

    @Test
    public void wrongKeyGivesNotAuthorized() throws Exception {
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
        assertNull(data.getBeaconById(101));
    }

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
        File out = Files.createTempDirectory("backend").toFile();
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.getPath(),
                "stubs/server/PositioningBackend.java");
        assertEquals(0, rc);
        Class<?> backend = new URLClassLoader(new java.net.URL[]{out.toURI().toURL()}, ClassLoader.getPlatformClassLoader())
                .loadClass("PositioningBackend");
        String json = Files.readString(Path.of("stubs/server/positioning-data.json"));
        return (HttpServer) backend.getMethod("start", String.class, int.class).invoke(null, json, 0);
    }

    interface Call<R> {
        void start(UseCase.UseCaseCallback<R> callback);
    }

    /** Runs the call and the main looper until its callback answers; an error fails the test. */
    static <R> R await(Call<R> call) throws InterruptedException {
        AtomicReference<Object> answer = new AtomicReference<>();
        call.start(new UseCase.UseCaseCallback<R>() {
            @Override
            public void onSuccess(R response) {
                answer.set(response);
            }

            @Override
            public void onError(DataError error) {
                answer.set(error);
            }
        });
        waitFor(answer);
        if (answer.get() instanceof DataError) {
            throw new AssertionError("data error " + answer.get());
        }
        @SuppressWarnings("unchecked") R response = (R) answer.get();
        return response;
    }

    public static void waitFor(AtomicReference<?> answer) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (answer.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no answer", answer.get() != null);
    }
}
