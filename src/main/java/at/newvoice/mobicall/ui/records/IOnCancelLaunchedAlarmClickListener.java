package at.newvoice.mobicall.ui.records;

import at.newvoice.mobicall.alarmLaunching.LaunchedAlarm;

/**
 * We should cancel the launched alarm.
 *
 */
interface IOnCancelLaunchedAlarmClickListener {
    /**
     * Called with the tapped row's alarm; the cancel button is shown only while the alarm is
     * STARTED.
     */
    void onCancelLaunchedAlarmClicked(LaunchedAlarm launchedAlarm);
}
