/*
 * Dialog that edits the beacon monitor's filter settings, which live as static fields on
 * NativeBeaconMonitoringActivity. Construction inflates the layout, binds the views, attaches
 * listeners and then copies the static values into the views. Save copies the views back and calls
 * the activity's onFiltersUpdated, while Cancel dismisses without writing anything. The age seek
 * bar's position is the ordinal of a BeaconAgeFilter, and the switch for unscanned known beacons
 * is visible only for EVER.
 */
package ch.newvoice.mobicall.beacon.monitorUi;

import android.animation.LayoutTransition;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;

import ch.newvoice.mobicall.util.ViewUtils;

public class BeaconFilteringDialog extends Dialog {

    private final NativeBeaconMonitoringActivity activity;

    private SeekBar ageSeekBar;
    private TextView ageText;
    private SwitchCompat includeUnscannedKnownBeacons;
    private RadioButton allScanResults;
    private RadioButton knownBeaconsOnly;
    private EditText filterTextInput;

    public BeaconFilteringDialog(NativeBeaconMonitoringActivity activity) {
        super(activity);
        this.activity = activity;
        init();
    }

    private void init() {
        setContentView(R.layout.dialog_beacon_filtering);
        ViewGroup root = findViewById(R.id.root);
        // Animates the switch appearing and disappearing. The root layout must already have a
        // LayoutTransition, since getLayoutTransition returns null otherwise.
        root.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        assignViews();
        // Listeners are attached before setInitialValues, so setting the seek bar's progress
        // already updates the age text.
        connectInteractions();

        setInitialValues();
    }

    private void assignViews() {
        ageSeekBar = findViewById(R.id.dialogBeaconFilter_maxAgeSlider);
        ageText = findViewById(R.id.dialogBeaconFilter_maxAgeText);

        includeUnscannedKnownBeacons = findViewById(R.id.dialogBeaconFilter_includeUnscannedKnownBeacons);

        allScanResults = findViewById(R.id.dialogBeaconFilter_allScanResults);
        knownBeaconsOnly = findViewById(R.id.dialogBeaconFilter_onlyKnownBeacons);
        filterTextInput = findViewById(R.id.dialogBeaconFilter_filterText);
    }

    private void connectInteractions() {
        findViewById(R.id.dialogBeaconFilter_clearFilterTextButton).setOnClickListener(v -> filterTextInput.setText(""));

        findViewById(R.id.dialogBeaconFilter_cancelButton).setOnClickListener(v -> {
            dismiss();
        });

        findViewById(R.id.dialogBeaconFilter_saveButton).setOnClickListener(v -> {
            saveFilters();
            dismiss();
        });

        ageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress indexes BeaconAgeFilter.values(), so the seek bar's range must be 0 to
                // 6; position 3, for example, is LAST_HOUR.
                updateAgeFilterBlock(BeaconAgeFilter.values()[progress]);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { /* nothing */ }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { /* nothing */ }
        });
    }

    private void setInitialValues() {
        includeUnscannedKnownBeacons.setChecked(NativeBeaconMonitoringActivity.addUnseenKnownBeaconsToList);


        boolean displayAll = !NativeBeaconMonitoringActivity.filterToKnownBeaconsOnly;

        allScanResults.setChecked(displayAll);
        knownBeaconsOnly.setChecked(!displayAll);

        filterTextInput.setText(NativeBeaconMonitoringActivity.filterToString);

        int knownBeaconCount = NApplication.CONTEXT.getBeaconListOwner().getKnownBeacons().size();
        // The count is read once when the dialog opens and is not refreshed while it stays open.
        knownBeaconsOnly.setText("Only server-side configured beacons (" + knownBeaconCount + ")");

        ageSeekBar.setProgress(NativeBeaconMonitoringActivity.ageFilter.ordinal());
        // Called explicitly because setProgress does not fire the listener when the value is
        // unchanged, for example for EVER if the bar already rests at 0.
        updateAgeFilterBlock(NativeBeaconMonitoringActivity.ageFilter);
    }

    private void saveFilters() {
        boolean displayAll = allScanResults.isChecked();

        NativeBeaconMonitoringActivity.addUnseenKnownBeaconsToList = includeUnscannedKnownBeacons.isChecked();
        NativeBeaconMonitoringActivity.filterToKnownBeaconsOnly = !displayAll;
        // Stored uppercased, so typing 'ab' saves 'AB'.
        NativeBeaconMonitoringActivity.filterToString = filterTextInput.getText().toString().toUpperCase();
        NativeBeaconMonitoringActivity.ageFilter = BeaconAgeFilter.values()[ageSeekBar.getProgress()];
        // All statics are written before the activity is notified, so onFiltersUpdated sees the
        // new values.
        activity.onFiltersUpdated();
    }

    private void updateAgeFilterBlock(BeaconAgeFilter args) {
        // The switch is shown only for EVER, but its checked state is saved even while hidden.
        ViewUtils.show(includeUnscannedKnownBeacons, args == BeaconAgeFilter.EVER);

        ageText.setText(args.description);
    }

}
