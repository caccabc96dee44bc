/*
 * Dialog that lets the user pick one of the beacon monitor sort orders with radio buttons. On
 * construction it loads the layout, binds the buttons and checks the one matching the activity's
 * static current sorting. Save writes the chosen order back to that static field and tells the
 * activity to refresh. Cancel only closes the dialog.
 */
package ch.newvoice.mobicall.beacon.monitorUi;

import static ch.newvoice.mobicall.beacon.monitorUi.BeaconSorting.AGE;
import static ch.newvoice.mobicall.beacon.monitorUi.BeaconSorting.MAC;
import static ch.newvoice.mobicall.beacon.monitorUi.BeaconSorting.MAJOR_MINOR;
import static ch.newvoice.mobicall.beacon.monitorUi.BeaconSorting.RSSI;

import android.animation.LayoutTransition;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.RadioButton;

import at.newvoice.mobicall.R;

public class BeaconSortingDialog extends Dialog {

    /**
     * Kept so saveFilters can notify the activity that opened the dialog.
     */
    private final NativeBeaconMonitoringActivity activity;

    private RadioButton age;
    private RadioButton rssi;
    private RadioButton mac;
    private RadioButton majorMinor;

    public BeaconSortingDialog(NativeBeaconMonitoringActivity activity) {
        super(activity);
        this.activity = activity;
        init();
    }

    /**
     * setContentView must run first because every later findViewById searches the inflated layout.
     * Enabling CHANGING animates layout changes of the root's children that are not additions or
     * removals.
     */
    private void init() {
        setContentView(R.layout.dialog_beacon_sorting);
        ViewGroup root = findViewById(R.id.root);
        root.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        assignViews();
        connectInteractions();

        setInitialValues();
    }

    private void assignViews() {
        age = findViewById(R.id.dialogBeaconSorting_age);
        rssi = findViewById(R.id.dialogBeaconSorting_rssi);
        mac = findViewById(R.id.dialogBeaconSorting_mac);
        majorMinor = findViewById(R.id.dialogBeaconSorting_majorMinor);
    }

    private void connectInteractions() {
        findViewById(R.id.dialogBeaconFilter_cancelButton).setOnClickListener(v -> dismiss());
        findViewById(R.id.dialogBeaconFilter_saveButton).setOnClickListener(v -> {
            saveFilters();
            dismiss();
        });
    }

    /**
     * Reads the static field at construction time, so the dialog reflects the order active when it
     * was opened.
     */
    private void setInitialValues() {
        BeaconSorting filter = NativeBeaconMonitoringActivity.sorting;
        age.setChecked(filter == AGE);
        rssi.setChecked(filter == RSSI);
        mac.setChecked(filter == MAC);
        majorMinor.setChecked(filter == MAJOR_MINOR);
    }

    /**
     * Starts from AGE, so AGE is used when no other button is checked, and each later check
     * overrides an earlier one. The static field is written before onFiltersUpdated so the
     * activity sees the new order when it refreshes.
     */
    private void saveFilters() {
        BeaconSorting filter = AGE;
        if (rssi.isChecked()) {
            filter = RSSI;
        }
        if (mac.isChecked()) {
            filter = MAC;
        }
        if (majorMinor.isChecked()) {
            filter = MAJOR_MINOR;
        }
        NativeBeaconMonitoringActivity.sorting = filter;

        activity.onFiltersUpdated();
    }
}
