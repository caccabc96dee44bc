/*
 * Callback that AlarmLauncher calls after each saved change to the history or to alarm states.
 */
package at.newvoice.mobicall.alarmLaunching;

public interface IAlarmLaunchingListener
{
    void onAlarmLaunchingStateChange();
}
