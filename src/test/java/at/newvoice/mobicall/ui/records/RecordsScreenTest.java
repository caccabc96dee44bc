/*
 * Checks the main records screen under Robolectric. Setup registers one alarm record, stores
 * server and client settings with the NVX and path-finding flags on, and builds RecordsActivity.
 * Tests click list rows, options-menu items and drawer entries, then read the next started
 * activity's intent, the latest dialog, or the path-finding fragment's web view. tapDrawerEntry
 * finds a drawer row by its text, and failLoad makes a web view's client see a refused connection.
 * Other tests hold the preferences lock to delay a background read, or start SIPService with a
 * registered user.
 */
package at.newvoice.mobicall.ui.records;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import java.lang.reflect.Proxy;
import java.time.Duration;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import at.newvoice.mobicall.CallActivity;
import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.records.MSGRecord;
import at.newvoice.mobicall.settings.SettingsActivity;
import at.newvoice.mobicall.ui.ScreenTestHost;
import at.newvoice.mobicall.ui.details.DetailActivity;
import at.newvoice.mobicall.ui.web.WebViewActivity;

import ch.newvoice.mobicall.log.LogActivity;
import ch.newvoice.mobicall.pathFinding.PathFindingFragment;
import ch.newvoice.mobicall.sip.SIPService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.SipRegistrar;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** The main screen lists the owner's records, opens a record's details and the drawer. */
@RunWith(RobolectricTestRunner.class)
public class RecordsScreenTest {
    /**
     * Screen built in setup; the SIP test replaces it with one built after the SIP settings are
     * stored.
     */
    private RecordsActivity activity;
    private MSGRecord record;

    @Before
    public void start() {
        ScreenTestHost.start();
        // Server address and client ID that the NVX and path-finding URLs are built from, plus the
        // useNVX and enablePathFindingUi flags that the drawer tests rely on.
        NApplication.getApplicationSharedPreferences().edit().putString("ebServerIP", "127.0.0.1")
                .putString("ebClientID", "phone7").putBoolean("useNVX", true).putBoolean("enablePathFindingUi", true).commit();
        record = new MSGRecord();
        record.setId("4711");
        record.setType(MSGRecord.TYPE_ALARM);
        record.setTitle("Fire in room 12");
        NApplication.CONTEXT.getRecordsOwner().handleIncomingRecord(record);
        record.markAsRead();
        // Built only after the record is registered, so the list shows it at position 0.
        activity = Robolectric.buildActivity(RecordsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aTapOnAListedRecordOpensItsDetails() {
        RecyclerView list = activity.findViewById(R.id.recordsFragment_mainList);
        // Robolectric gives views no size by itself; measuring and laying out the list at 1080 by
        // 1920 makes it bind a view holder for position 0, which would otherwise be null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
        // With -1 as the default, a missing extra cannot match the record's notification ID.
        assertEquals(record.getNotificationID(), next.getIntExtra(DetailActivity.EXTRA_MSG_NOTIFICATION_ID, -1));
    }

    @Test
    public void theFullScreenSettingReadLateIsAppliedWithoutACrash() throws Exception {
        NApplication.getApplicationSharedPreferences().edit().putBoolean("cbFullScreen", true).commit();
        // One-element array so the handler lambda can store the crash; as the default handler it
        // catches an exception thrown on any thread without its own handler.
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        // slow storage: the screen's background read of the setting ends after its window is shown
        java.lang.reflect.Field lock = NApplication.getApplicationSharedPreferences().getClass().getDeclaredField("mLock");
        // mLock is a private field of the preferences object's class, reached by reflection;
        // holding it while the activity is set up delays the background read of the setting.
        lock.setAccessible(true);
        RecordsActivity late;
        synchronized (lock.get(NApplication.getApplicationSharedPreferences())) {
            late = Robolectric.buildActivity(RecordsActivity.class).setup().get();
        }
        // Up to 6000 rounds of 20 ms, about two minutes, until FLAG_FULLSCREEN appears; each round
        // drains the main looper so work posted by the late read can run.
        for (int i = 0; i < 6000 && (late.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A short extra wait gives a late background crash time to reach the handler before the
        // old handler is restored.
        Thread.sleep(200);
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertNull(crash[0]);
        assertTrue((late.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void theMenuButtonOpensTheDrawerWithItsEntries() {
        activity.findViewById(R.id.btn_drawer_open).performClick();
        // The drawer slides as it is drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        // Each of the 40 rounds draws the window and advances the clock 50 ms, 2 s in all, so the
        // drawer's slide can finish.
        for (int i = 0; i < 40; i++) {
            activity.getWindow().getDecorView().draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }

        assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(android.view.Gravity.START));
        ListView menu = activity.findViewById(R.id.sliding_menu_list);
        // Only a lower bound of three entries is checked.
        assertTrue(menu.getAdapter().getCount() >= 3);
    }

    /**
     * Walks the adapter from position 0 until an item equals the resource's text, then clicks that
     * position.
     */
    private void tapDrawerEntry(int text) {
        ListView menu = activity.findViewById(R.id.sliding_menu_list);
        int position = 0;
        while (!activity.getString(text).equals(menu.getAdapter().getItem(position))) position++;
        // A null view still reaches the list's item click listener with the found position.
        menu.performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aboutInTheDrawerLeadsToTheLogViewer() {
        tapDrawerEntry(at.newvoice.mobilib.R.string.records_menu_about);

        // About opens a dialog; its cancel button is what leads on to LogActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_cancle).performClick();

        assertEquals(LogActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsInTheOptionsMenuOpensTheSettings() {
        // clickMenuItem takes a menu item ID, so this clicks the options item with ID 2.
        shadowOf(activity).clickMenuItem(2);

        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theNvxEntryOpensTheBrowserOnTheServersWebApp() {
        tapDrawerEntry(at.newvoice.mobilib.R.string.nvx);

        Intent next = shadowOf(activity).getNextStartedActivity();
        WebViewActivity browser = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
        WebView page = browser.findViewById(R.id.photo_view_zoom);
        // The loaded URL joins the stored server address, port 9090 and the clientID parameter.
        assertEquals("http://127.0.0.1:9090/?clientID=phone7", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void theNvxEntryAsksForTheAppWhenTheDefaultAppIsOff() {
        // With cbStartDefaultApp off, the URL goes into the NV_BROWSER_URL extra with
        // appselector=true appended.
        NApplication.getApplicationSharedPreferences().edit().putBoolean("cbStartDefaultApp", false).commit();
        tapDrawerEntry(at.newvoice.mobilib.R.string.nvx);

        assertEquals("http://127.0.0.1:9090/?clientID=phone7&appselector=true",
                shadowOf(activity).getNextStartedActivity().getStringExtra("NV_BROWSER_URL"));
    }

    @Test
    public void theVoipCallInTheDrawerOpensTheSipCallScreen() {
        // Registers extension 100 with the SIP registrar, stores matching PBX settings and default
        // number 101, starts SIPService, and rebuilds the screen so it reads these settings.
        SipRegistrar.addUser("100", "secret");
        NApplication.getApplicationSharedPreferences().edit().putBoolean("useSIP", true).putString("SIPpbxIP", "localhost")
                .putString("SIPpbxExtension", "100").putString("SIPpbxPassword", "secret").putString("etDefaultNumber", "101").commit();
        ServiceController<SIPService> sip = Robolectric.buildService(SIPService.class).create().startCommand(0, 1);
        activity = Robolectric.buildActivity(RecordsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        tapDrawerEntry(at.newvoice.mobilib.R.string.records_menu_launch_call);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list_listview)).performItemClick(null, 0, 0);

        Intent next = shadowOf(activity).getNextStartedActivity();
        // The service is destroyed and its static endp cleared before the assertions, so a failing
        // assertion cannot leave them behind for later tests.
        sip.destroy();
        SIPService.endp = null;
        assertEquals(CallActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("tel:101", next.getDataString());
    }

    @Test
    public void thePathFindingEntryShowsTheRouteOfTheServersWebApp() {
        tapDrawerEntry(at.newvoice.mobilib.R.string.records_menu_path_finding);
        // One second of clock time lets the fragment transaction and the page load that follows it
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Fragment pathFinding = activity.getSupportFragmentManager().findFragmentByTag("pathFinding");
        assertTrue(pathFinding.isVisible());
        WebView page = pathFinding.getView().findViewById(R.id.pathFinding_webView);
        assertEquals("http://127.0.0.1:9090?app=EPI_Klinik_PathFinding&deviceId=phone7&pathfinding=true",
                shadowOf(page).getLastLoadedUrl());
    }

    /** The web view tells its client that the page's server could not be reached. */
    private static void failLoad(WebView page) {
        // A dynamic proxy implements WebResourceRequest: methods returning boolean give false, and
        // every other method gives null.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);
        // An anonymous WebResourceError reports ERROR_CONNECT with a refused-connection
        // description.
        shadowOf(page).getWebViewClient().onReceivedError(page, request, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        });
    }

    @Test
    public void tryAgainAfterALoadErrorTakesTheErrorAwayFromThePathFinding() {
        tapDrawerEntry(at.newvoice.mobilib.R.string.records_menu_path_finding);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View route = activity.getSupportFragmentManager().findFragmentByTag("pathFinding").getView();
        failLoad(route.findViewById(R.id.pathFinding_webView));
        // The load error must show the fragment's error view before try again is tested.
        assertEquals(View.VISIBLE, route.findViewById(R.id.pathFinding_webError).getVisibility());

        route.findViewById(R.id.pathFinding_webError_tryAgainButton).performClick();

        // Clicking try again must hide the error view, setting it to GONE rather than INVISIBLE.
        assertEquals(View.GONE, route.findViewById(R.id.pathFinding_webError).getVisibility());
    }

    @Test
    public void startingWithElevatorsAfterAFailedPreloadLoadsTheRouteAnew() {
        // Hosts a fresh PathFindingFragment in a plain FragmentActivity, outside the records
        // screen; commitNow makes getView ready at once.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PathFindingFragment pathFinding = new PathFindingFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, pathFinding).commitNow();
        View route = pathFinding.getView();
        WebView page = route.findViewById(R.id.pathFinding_webView);
        // The preload fails before any route option is chosen.
        failLoad(page);

        route.findViewById(R.id.pathFinding_viaElevatorsButton).performClick();
        route.findViewById(R.id.pathFinding_startNavigation_button).performClick();

        // Right after start, about:blank is the last URL; a second of clock time later the
        // elevator route URL with method=elevators has been loaded.
        assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("http://127.0.0.1:9090?app=EPI_Klinik&deviceId=phone7&method=elevators&pathfinding=true",
                shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void backRightAfterOpeningThePathFindingKeepsTheScreensOrientation() {
        tapDrawerEntry(at.newvoice.mobilib.R.string.records_menu_path_finding);
        // Back is pressed before the looper has run the opening; afterwards the requested
        // orientation must still equal NApplication.CONTEXT.orientation.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(NApplication.CONTEXT.orientation, activity.getRequestedOrientation());
    }

    @Test
    public void clearListInTheOptionsMenuEmptiesTheList() {
        // Menu item ID 0 opens a confirmation dialog; only its OK empties the records.
        shadowOf(activity).clickMenuItem(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Both the owner's records with escalations and the list adapter must be empty.
        assertTrue(NApplication.CONTEXT.getRecordsOwner().getAllRecordsAndAllEscalations().isEmpty());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recordsFragment_mainList)).getAdapter().getItemCount());
    }
}
