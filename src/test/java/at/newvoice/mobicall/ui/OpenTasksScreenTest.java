/*
 * Robolectric tests of the open-task list and of the detail screen opened from it. The first test
 * puts one open task into the records data, checks that the list shows exactly one row, and clicks
 * it. It then expects an intent for DetailActivity marked as an open task, with the task no longer
 * unread. The second test stores an alarm as well as a task and chooses a menu item on the task's
 * detail screen. Afterwards the alarm must still be among all records.
 */
package at.newvoice.mobicall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.records.MSGRecord;
import at.newvoice.mobicall.ui.details.DetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The open task list shows the server's open tasks and opens a task's details. */
@RunWith(RobolectricTestRunner.class)
public class OpenTasksScreenTest {

    @Test
    public void anOpenTaskIsListedAndOpensItsDetails() {
        ScreenTestHost.start();
        // The task is added before the activity is built, so the list adapter already contains it.
        MSGRecord task = addOpenTask();

        OpenTasksActivity activity = Robolectric.buildActivity(OpenTasksActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.records_message_list);
        assertEquals(1, list.getAdapter().getCount());

        // Clicks position 0 with no view and id 0, which calls the list's item-click listener.
        list.performItemClick(null, 0, 0);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(DetailActivity.EXTRA_IS_OPEN_TASK, false));
        // The click itself must mark the task as read before the detail screen is even built.
        assertFalse(task.isUnread());
        // Building DetailActivity from the captured intent checks that the extras are enough to
        // keep it open.
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, next).setup().get();
        assertFalse(detail.isFinishing());
    }

    @Test
    public void deleteOnAnOpenTaskLeavesTheAlarmsAlone() {
        ScreenTestHost.start();
        // The alarm arrives through handleIncomingRecord, so it takes a different path from the
        // task, which addOpenTask stores.
        MSGRecord alarm = new MSGRecord();
        alarm.setId("4711");
        alarm.setType(MSGRecord.TYPE_ALARM);
        alarm.setTitle("Fire in room 12");
        NApplication.CONTEXT.getRecordsOwner().handleIncomingRecord(alarm);
        MSGRecord task = addOpenTask();
        Intent intent = new Intent(NApplication.CONTEXT, DetailActivity.class)
                .putExtra(DetailActivity.EXTRA_MSG_NOTIFICATION_ID, task.getNotificationID())
                .putExtra(DetailActivity.EXTRA_IS_OPEN_TASK, true);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Kept so the test can tell whether the menu action opens a new dialog.
        Dialog before = ShadowDialog.getLatestDialog();

        // Clicks the menu item with id 0, which the test takes to be delete.
        shadowOf(detail).clickMenuItem(0);
        Dialog asked = ShadowDialog.getLatestDialog();
        // Confirms only when a new dialog appeared; if none did, the action has already run.
        if (asked != before) asked.findViewById(R.id.dialog_btn_ok).performClick(); // yes, if it asks

        assertTrue(NApplication.CONTEXT.getRecordsData().getAllRecords().contains(alarm));
    }

    /**
     * Builds open task T-17 with open status and the list-item flag, and stores it directly in the
     * records data.
     */
    private static MSGRecord addOpenTask() {
        MSGRecord task = new MSGRecord();
        task.setId("T-17");
        task.setType(MSGRecord.TYPE_OPEN_TASK);
        task.setTitle("Refill bed 4");
        task.setOpenTaskListItem(true);
        task.setOpenTaskStatus(MSGRecord.OPEN_TASK_STATUS_OPEN);
        NApplication.CONTEXT.getRecordsData().addOpenTask(task);
        return task;
    }
}
