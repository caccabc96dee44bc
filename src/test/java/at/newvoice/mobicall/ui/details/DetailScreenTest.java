package at.newvoice.mobicall.ui.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.records.MSGRecord;
import at.newvoice.mobicall.ui.ScreenTestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J5: a record from RecordsOwner shown on the detail screen and answered there. */
@RunWith(RobolectricTestRunner.class)
public class DetailScreenTest {
    private MSGRecord record;

    @Before
    public void receive() {
        ScreenTestHost.start();
        record = new MSGRecord();
        record.setId("4711");
        record.setType(1);
        record.setTitle("Fire in room 12");
        record.setMessage("Smoke detector 3");
        NApplication.CONTEXT.getRecordsOwner().handleIncomingRecord(record);
        record.markAsRead();
    }

    private void tapAccept() {
        Intent intent = new Intent(NApplication.CONTEXT, DetailActivity.class)
                .putExtra(DetailActivity.EXTRA_MSG_NOTIFICATION_ID, record.getNotificationID());
        DetailActivity activity = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.detail_btn_accept).performClick();
    }

    @Test
    public void acceptOnTheDetailScreenAnswersTheRecord() {
        tapAccept();

        assertEquals("O", record.getStatusType());
        assertTrue(NApplication.OUTGOING_Q.contains(record));
    }

    @Test
    public void anExpiredRecordIsNotAccepted() {
        record.setValidEndTimeStamp(1L);

        tapAccept();

        assertFalse("O".equals(record.getStatusType()));
        assertFalse(NApplication.OUTGOING_Q.contains(record));
    }
}
