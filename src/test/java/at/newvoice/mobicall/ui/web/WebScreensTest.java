/*
 * Runs a small HTTP server on a free local port and checks how WebUtils.showWebServicesScreen
 * picks a web server. It must start WebServicesActivity, whose web view loads the shifts page with
 * the stored token, and it must name the secondary server when the master address does not answer.
 * The server answers ON for /apptest.txt and a tiny HTML page for any other path. The screen
 * starts asynchronously, so await polls while draining the main looper.
 */
package at.newvoice.mobicall.ui.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.ui.ScreenTestHost;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The web services screen opens on the web server that answers its test page. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    /**
     * Created before and stopped after each test; port 0 lets the system pick a free port, which
     * getAddress reports.
     */
    private HttpServer web;

    @Before
    public void serve() throws Exception {
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", exchange -> {
            // Only the path /apptest.txt gets ON followed by a newline; every other path gets the
            // same page.
            byte[] body = (exchange.getRequestURI().getPath().equals("/apptest.txt") ? "ON\n" : "<html/>")
                    .getBytes(StandardCharsets.UTF_8);
            // The declared length matches the body bytes, so the response is sent with a fixed
            // length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        web.start();
    }

    @After
    public void stop() {
        // Zero means the server stops without waiting for open exchanges.
        web.stop(0);
    }

    /**
     * Polls the supplier every 20 ms, draining the main looper, until it yields a value or
     * SystemClock's uptime passes the 10000 ms deadline; then returns the last value, which may be
     * null.
     */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        long end = SystemClock.uptimeMillis() + 10000;
        T result;
        while ((result = value.get()) == null && SystemClock.uptimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result;
    }

    @Test
    public void theServicesScreenShowsTheMasterWebServerWithTheToken() throws Exception {
        ScreenTestHost.start();
        // The master address carries the server's actual port; the token must end the loaded URL
        // as the jwt parameter.
        NApplication.getApplicationSharedPreferences().edit()
                .putString("webServerIp", "127.0.0.1:" + web.getAddress().getPort())
                .putString("nvweb_auth_token", "t0k3n").commit();
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();

        WebUtils.showWebServicesScreen(from);
        Intent opened = await(() -> shadowOf(from).getNextStartedActivity());
        assertNotNull(opened);
        assertEquals(WebServicesActivity.class.getName(), opened.getComponent().getClassName());

        WebServicesActivity screen = Robolectric.buildActivity(WebServicesActivity.class, opened).setup().get();
        WebView page = screen.findViewById(R.id.webServicesWebView);
        String url = await(() -> shadowOf(page).getLastLoadedUrl());
        assertTrue(url, url.endsWith("/index.php?nav=shifts_simple&embedded=1&jwt=t0k3n"));
    }

    @Test
    public void aMasterThatDoesNotAnswerFallsBackToTheSupervisor() throws Exception {
        ScreenTestHost.start();
        // Port 1 on the loopback address is not expected to answer, so the secondary entry
        // pointing at the running server must be used.
        NApplication.getApplicationSharedPreferences().edit()
                .putString("webServerIp", "127.0.0.1:1")
                .putString("webServerSecondaryIp", "127.0.0.1:" + web.getAddress().getPort())
                .putString("nvweb_auth_token", "t0k3n").commit();
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();

        WebUtils.showWebServicesScreen(from);
        Intent opened = await(() -> shadowOf(from).getNextStartedActivity());

        // The chosen server shows in the webServicesName extra as the secondary server's title.
        assertEquals(from.getString(R.string.web_server_secondary_title), opened.getStringExtra("webServicesName"));
    }
}
