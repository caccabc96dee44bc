/*
 * Main screen fragment that shows the alarm launch button and a set of warning rows for missing
 * permissions and for location or battery settings. Views are looked up and click handlers
 * attached once when the view is created, and most handlers forward to the application's
 * PermissionsOwner. While resumed, the fragment listens to the launchables owner, the alarms
 * launcher, the permissions owner and shared preferences, and each callback re-evaluates the
 * button or the warning rows. All four registrations are dropped in onPause, and onResume
 * refreshes everything directly.
 */
package ch.newvoice.mobicall.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.PermissionsOwner;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.alarmLaunching.IAlarmLaunchingListener;
import at.newvoice.mobicall.data.LaunchablesOwner;
import at.newvoice.mobicall.location.LocationSettingsWatchdog;
import at.newvoice.mobicall.records.MSGLaunchables;
import at.newvoice.mobicall.ui.records.RecordsActivity;

import ch.newvoice.mobicall.beacon.brinovo.BrinovoService;
import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.util.ViewUtils;

public class RecordsFragment extends Fragment implements LaunchablesOwner.ILaunchablesChangedListener, IAlarmLaunchingListener, SharedPreferences.OnSharedPreferenceChangeListener, PermissionsOwner.IPermissionsChangedListener {

	/**
	 * These fields stay null until findViews runs in onCreateView; every listener and state update
	 * depends on them.
	 */
	private View alarmButton;
	private View alarmInProgressView;
	private TextView devWarningRow;
	private View batteryOptimisationWarningRow;
	private View locationPermissionWarningRow;
	private View locationDeactivatedWarningRow;
	private View locationServiceSettingsLackingWarningRow;
	private View bluetoothPermissionWarningRow;
	private View notificationPermissionWarningRow;

	@SuppressWarnings("UnnecessaryLocalVariable")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.records_fragment, container, false);
		// findViews must run before connectListeners, which dereferences every view field.
		findViews(view);
		connectListeners();

		return view;
	}

	private void findViews(View view) {
		alarmButton = view.findViewById(R.id.recordsFragment_alarmButton);
		alarmInProgressView = view.findViewById(R.id.recordsFragment_alarmInProgress);
		devWarningRow = view.findViewById(R.id.recordsFragment_devWarningRow);
		batteryOptimisationWarningRow = view.findViewById(R.id.recordsFragment_batteryOptimisationWarning);
		locationPermissionWarningRow = view.findViewById(R.id.recordsFragment_locationPermissionWarning);
		locationDeactivatedWarningRow = view.findViewById(R.id.recordsFragment_locationDeactivatedWarning);
		locationServiceSettingsLackingWarningRow = view.findViewById(R.id.recordsFragment_locationServiceSettingsLackingWarning);
		bluetoothPermissionWarningRow = view.findViewById(R.id.recordsFragment_bluetoothPermissionsMissingWarning);
		notificationPermissionWarningRow = view.findViewById(R.id.recordsFragment_notificationPermissionMissingWarning);
	}

	private void connectListeners() {
		alarmButton.setOnClickListener(v -> {
			final FragmentActivity activity = getActivity();
			// The launch dialog belongs to RecordsActivity, so clicks in any other host are logged
			// and dropped.
			if (!(activity instanceof RecordsActivity)) {
				L.e("Attempted to start alarm while not in RecordsActivity! Aborted.");
				return;
			}
			((RecordsActivity) activity).showAlarmsLaunchDialog();
		});

		batteryOptimisationWarningRow.setOnClickListener(v -> {
			Context context = getContext();
			// getContext is null once the fragment is detached; the click is then ignored.
			if (context == null) {
				return;
			}
			NApplication.CONTEXT.getPermissionsOwner().requestBatteryOptimisationDeactivation(context);
		});

		locationPermissionWarningRow.setOnClickListener(v -> {
			final Context context = getContext();
			// The permission request needs an Activity; a null or non-Activity context skips the
			// dialog.
			if (!(context instanceof Activity)) {
				return;
			}

			// An explanation dialog comes first; only OK triggers the permission request, while
			// cancel or back just closes it.
			new AlertDialog.Builder(context)
					.setTitle(at.newvoice.mobilib.R.string.background_location_permission_dialog_title)
					.setMessage(at.newvoice.mobilib.R.string.background_location_permission_dialog_message)
					.setPositiveButton(android.R.string.ok, (dialog, which) -> NApplication.CONTEXT.getPermissionsOwner().requestLocationPermission((Activity) context))
					.setCancelable(true)
					.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
					})
					.create()
					.show();
		});

		// The intent is fetched once at view creation and reused for every click on the row.
		final Intent activateLocationServicesIntent = NApplication.CONTEXT.getPermissionsOwner().getActivateLocationServicesIntent();
		locationDeactivatedWarningRow.setOnClickListener(v -> {
			// requireContext throws when the fragment is detached, unlike the null checks used by
			// the other rows.
			requireContext().startActivity(activateLocationServicesIntent);
		});

		locationServiceSettingsLackingWarningRow.setOnClickListener(v -> {
			NApplication.CONTEXT.getPermissionsOwner().resolveLocationSettings(requireActivity());
		});

		bluetoothPermissionWarningRow.setOnClickListener(v -> {
			final Context context = getContext();
			if (!(context instanceof Activity)) {
				return;
			}
			NApplication.CONTEXT.getPermissionsOwner().requestAllBluetoothPermissions((Activity) context);
		});

		notificationPermissionWarningRow.setOnClickListener(v -> {
			NApplication.CONTEXT.getPermissionsOwner().requestNotificationPermission(requireActivity());
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		// Listeners are registered here and removed in onPause, so callbacks reach the fragment
		// only while it is resumed.
		NApplication.CONTEXT.getLaunchablesOwner().addListener(this);
		NApplication.CONTEXT.getAlarmsLauncher().addListener(this);
		NApplication.CONTEXT.getPermissionsOwner().addListener(this);

		// Refreshes directly because changes made while paused produced no callback.
		updateAlarmButtonState();

		BrinovoService brinovoService = BrinovoService.getInstance();
		// Shown only when BrinovoService has an instance and its root venue equals this fixed
		// name. A null instance hides the row.
		boolean showDevWarningRow = brinovoService != null && "NewVoice Office".equals(brinovoService.brinovoRootVenue);
		ViewUtils.show(devWarningRow, showDevWarningRow);

		// Any preference change, whatever its key, reruns checkWarnings.
		NApplication.getApplicationSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		checkWarnings();
		LocationSettingsWatchdog.instance.runCheckNow();
	}

	@Override
	public void onPermissionsChanged() {
		checkWarnings();
	}

	private void checkWarnings() {
		PermissionsOwner permissionsOwner = NApplication.CONTEXT.getPermissionsOwner();
		// Each row is shown on its own when its condition is unmet, so several warnings can appear
		// together.
		ViewUtils.show(batteryOptimisationWarningRow, !permissionsOwner.isBatteryOptimisationDeactivated());
		ViewUtils.show(locationPermissionWarningRow, !permissionsOwner.isLocationPermissionGranted());

		boolean isLocationServiceActive = permissionsOwner.isLocationServicesActive();
		// Defaults to false, so with the preference never set the location-off row stays hidden
		// even when location services are off.
		final boolean sendPositionActive = NApplication.getApplicationSharedPreferences().getBoolean("cbSendPosition", false);
		// Example: services off and cbSendPosition true gives VISIBLE; services off but
		// cbSendPosition false gives GONE.
		locationDeactivatedWarningRow.setVisibility(!isLocationServiceActive && sendPositionActive ? View.VISIBLE : View.GONE);

		locationServiceSettingsLackingWarningRow.setVisibility(permissionsOwner.isLocationServiceSettingsGoodEnough() ? View.GONE : View.VISIBLE);
		bluetoothPermissionWarningRow.setVisibility(permissionsOwner.areAllBluetoothPermissionsGranted() ? View.GONE : View.VISIBLE);
		notificationPermissionWarningRow.setVisibility(permissionsOwner.isNotificationPermissionGranted() ? View.GONE: View.VISIBLE);
	}

	@Override
	public void onPause() {
		super.onPause();
		NApplication.CONTEXT.getLaunchablesOwner().removeListener(this);
		NApplication.CONTEXT.getAlarmsLauncher().removeListener(this);
		NApplication.CONTEXT.getPermissionsOwner().removeListener(this);

		// Must mirror the registration in onResume, or preference callbacks would keep reaching a
		// paused fragment.
		NApplication.getApplicationSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the warnings are recomputed; the alarm button is refreshed through the other
		// callbacks and onResume.
		checkWarnings();
	}

	@Override
	public void onLaunchablesChanged(MSGLaunchables launchables) {
		updateAlarmButtonState();
	}

	@Override
	public void onAlarmLaunchingStateChange() {
		updateAlarmButtonState();
	}

	private void updateAlarmButtonState() {
		MSGLaunchables launchables = NApplication.CONTEXT.getLaunchablesOwner().getLaunchables();
		// Null or empty launchables mean there is nothing to launch, so the button is hidden.
		boolean canLaunchAlarms = launchables != null && !launchables.getAlarmsTaesAndCalls().isEmpty();
		boolean isRecordsFragmentOn = getActivity() instanceof RecordsActivity;
		// The button needs launchables, a RecordsActivity host and the showMainScreenAlarmButton
		// preference, which defaults to true. Example: two launchables in RecordsActivity with the
		// preference unset gives true; any one false hides the button.
		boolean showAlarmsButton = canLaunchAlarms && isRecordsFragmentOn & NApplication.getApplicationSharedPreferences().getBoolean("showMainScreenAlarmButton", true);

		boolean alarmIsInProgress = NApplication.CONTEXT.getAlarmsLauncher().hasRunningAlarm();
		ViewUtils.show(alarmButton, showAlarmsButton);
		// While an alarm runs the button stays visible but disabled, and the in-progress view
		// appears only when the button itself is shown.
		alarmButton.setEnabled(!alarmIsInProgress);
		ViewUtils.show(alarmInProgressView, showAlarmsButton && alarmIsInProgress);


	}
}
