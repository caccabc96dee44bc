/*
 * Host contract with callbacks to launch a call (video or not), or to launch an alarm, a camera
 * alarm or a task from an MSGLaunchables.Launch. It also covers refreshing, reporting SIP use and
 * requesting a launch by number, plus getters for the MobiService and NApplication.
 */
package ch.newvoice.mobicall.interfaces;

import at.newvoice.mobicall.MobiService;
import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.records.MSGLaunchables;

public interface RecordsActivityInterface {
    void onLaunchCall(String destination, boolean isVideoCall);

    void onLaunchAlarm(MSGLaunchables.Launch launch, int button);

    void onLaunchAlarmforCamera(MSGLaunchables.Launch launch);

    void onLaunchTask(MSGLaunchables.Launch launch, int button);

    void onRefresh();

    void onSIPUsageChanged(boolean isInUse);
    void onRequestLaunch(int launchCall);

    MobiService getMobiService();

    NApplication getNApplication();
}
