/*
 * Checks the watch's first screen. The application must have asked for CommunicatorService, which
 * is then created from that intent. After paging to column 1 of row 0, MainActivity's menu must
 * list four entries in the order alarm, task, position, camera. Clicking the second entry must
 * start LaunchActivity with launch type 1.
 */
package at.newvoice.mobicall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.wearable.view.GridViewPager;
import android.support.wearable.view.WearableListView;
import android.widget.TextView;

import at.newvoice.mobicall.mobiwear.messageapi.CommunicatorService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The watch starts with its records page and its menu; a menu entry opens that launch list. */
@RunWith(WearTestRunner.class)
public class WatchStartTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void dataLayerFolder() {
        System.setProperty("wearable.dir", folder.getRoot().getPath());
    }

    @Test
    public void startShowsMenuAndOpensTheChosenLaunchList() {
        // Robolectric only records the start request. Asserting its class confirms the application
        // asked for CommunicatorService before the test creates it.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CommunicatorService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(CommunicatorService.class, started).create();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The looper is idled before paging, so the pager is built, and again after paging, so the
        // menu page's rows exist before their count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        ((GridViewPager) main.findViewById(R.id.pager)).setCurrentItem(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        WearableListView menu = main.findViewById(R.id.menu_list);
        String[] entries = {main.getString(R.string.launch_alarm), main.getString(R.string.launch_task),
                main.getString(R.string.launch_position), main.getString(R.string.launch_camera)};
        assertEquals(entries.length, menu.getChildCount());
        for (int i = 0; i < entries.length; i++) {
            assertEquals(entries[i], ((TextView) menu.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }

        // Index 1 is the task entry, as the order of the entries array shows.
        menu.getChildAt(1).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(LaunchActivity.class.getName(), next.getComponent().getClassName());
        // The default of -1 makes a missing extra fail the assertion instead of reading as 0.
        assertEquals(1, next.getIntExtra(LaunchActivity.NV_EXTRA_LAUNCH_TYPE, -1));
    }
}
