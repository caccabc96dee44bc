/*
 * Drives the watch program inside Robolectric, from a record arriving to the answer leaving. It
 * creates CommunicatorService from the intent the application started, connects a Wearable client,
 * and collects data items written under /nvrecordconfirm. It then hands the application a
 * FileSerialized holding one alarm. That record must appear in MainActivity's list, and a click
 * must start AlarmViewActivity. Pressing accept on the pager's last row must publish exactly one
 * confirmation, carrying the record id and type 0, and must finish the activity.
 */
package at.newvoice.mobicall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static at.newvoice.mobicall.WatchLinkTest.await;

import android.content.Intent;
import android.os.Looper;
import android.support.wearable.view.GridViewPager;
import android.support.wearable.view.WearableListView;
import android.widget.TextView;

import at.newvoice.mobicall.file.FileSerialized;
import at.newvoice.mobicall.mobiwear.messageapi.CommunicatorService;
import at.newvoice.mobicall.records.MSGRecord;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A record the watch holds is listed, opened as pages, and answered; the answer goes to the data layer. */
@RunWith(WearTestRunner.class)
public class WatchRecordsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void dataLayerFolder() {
        // Set before the test body runs, so any code that reads wearable.dir during the case sees
        // this case's own folder. TemporaryFolder creates a new folder for each case and deletes
        // it afterwards.
        System.setProperty("wearable.dir", folder.getRoot().getPath());
    }

    @Test
    public void heldRecordIsListedOpenedAndAccepted() throws Exception {
        NVWApplication app = (NVWApplication) RuntimeEnvironment.getApplication();
        // Robolectric records started services without running them. The intent the application
        // issued is therefore taken and used to create the service by hand.
        Robolectric.buildService(CommunicatorService.class, shadowOf(app).getNextStartedService()).create();
        GoogleApiClient client = new GoogleApiClient.Builder(app).addApi(Wearable.API).build();
        client.connect();
        // connect() only begins the connection, so the test polls until the client reports
        // connected before adding the listener.
        await(client::isConnected);
        List<DataMap> sent = new ArrayList<>();
        // Only items whose path is /nvrecordconfirm are kept, so the later size check of 1 counts
        // confirmations alone.
        Wearable.DataApi.addListener(client, events -> {
            for (DataEvent e : events) {
                if ("/nvrecordconfirm".equals(e.getDataItem().getUri().getPath()))
                    sent.add(DataMapItem.fromDataItem(e.getDataItem()).getDataMap());
            }
        });

        MSGRecord alarm = new MSGRecord();
        // Id 4711 is checked at the end against the confirmation's nv_alrkey, which ties the
        // answer to this record.
        alarm.setId("4711");
        alarm.setType(MSGRecord.TYPE_ALARM);
        alarm.setTitle("Fire in hall 2");
        alarm.setMessage("Take the east stairs");
        alarm.setStatusType("RE");
        FileSerialized records = new FileSerialized();
        records.addRecordAtStart(alarm);
        // Records are handed over only once the application has a records object, so
        // onRecordsReceived is not called before getRecords() is set up.
        await(() -> app.getRecords() != null);
        app.onRecordsReceived(records);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WearableListView list = main.findViewById(R.id.records_list);
        // The list fills asynchronously. Exactly one child is expected because only this record
        // was delivered.
        await(() -> list.getChildCount() == 1);
        assertEquals("Fire in hall 2", ((TextView) list.getChildAt(0).findViewById(R.id.recrods_tag_title)).getText().toString());

        list.getChildAt(0).performClick();
        // Under Robolectric the click only queues the intent. That intent is taken here and used
        // to build AlarmViewActivity.
        Intent open = shadowOf(main).getNextStartedActivity();
        AlarmViewActivity view = Robolectric.buildActivity(AlarmViewActivity.class, open).setup().get();
        GridViewPager pager = view.findViewById(R.id.pager);
        await(() -> pager.getAdapter() != null);
        // Moves to the last row, column 0, where the accept button is clicked next. Idling the
        // main looper lets that page be laid out before the click.
        pager.setCurrentItem(pager.getAdapter().getRowCount() - 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        view.findViewById(R.id.accept_btn).performClick();

        // Data events arrive asynchronously. The confirm type 0 is what the accept button sends in
        // this flow.
        await(() -> sent.size() == 1);
        assertEquals("4711", sent.get(0).getString("nv_alrkey"));
        assertEquals(0, sent.get(0).getInt("nv_record_confirm_type"));
        assertTrue(view.isFinishing());
    }
}
