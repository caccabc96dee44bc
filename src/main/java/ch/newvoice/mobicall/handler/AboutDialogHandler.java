/*
 * Builds and shows an "About" dialog describing this client, the device it runs on and any live
 * server connections. The constructor does all the work: it assembles one HTML string from string
 * resources, shared preferences, device properties and the static master and supervisor server
 * settings, then loads it into an ADialog. `show()` only displays that dialog. Because the text is
 * built once, connection changes after construction do not appear until a new handler is created.
 */
package ch.newvoice.mobicall.handler;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import at.newvoice.mobicall.MobiService;
import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.dialogs.ADialog;

import ch.newvoice.mobicall.log.LogActivity;
import ch.newvoice.mobicall.util.DateUtils;
import ch.newvoice.mobicall.util.DeviceUtils;
import ch.newvoice.mobicall.util.StringUtils;
import ch.newvoice.mobicall.util.Utils;

public class AboutDialogHandler {
    private final ADialog alertDialog;
    private final Activity m_Activity;

    public AboutDialogHandler(final Activity activity) {
        m_Activity = activity;
        // The dialog is created and fully configured here rather than in show(), so the text is a
        // snapshot taken when the handler is constructed.
        alertDialog = new ADialog(activity);


        // Styled text message
        String appName = getString(R.string.app_name_mobicall);
        String appMinorVer = getAppMinorVersion();
        String copyRightText = getString(at.newvoice.mobilib.R.string.app_copyright) + " " + DateUtils.getYear() + " " + getString(at.newvoice.mobilib.R.string.app_developer);
        // Falls back to an empty string when the preference is absent, which leaves "(clientID: )"
        // in the text.
        String clientId = NApplication.getApplicationSharedPreferences().getString("ebClientID", "");

        // Lines are separated with br tags, not newlines, because the whole string is turned into
        // styled text by StringUtils.fromHtml before it is given to the dialog.
        String aboutMessage = "<b>" + getString(at.newvoice.mobilib.R.string.mobi_client) + ":</b>"
                + " (clientID: " + clientId + ")<br/>"
                + appName + " " + appMinorVer + "<br/>"
                + copyRightText + "<br/>"
                + getString(at.newvoice.mobilib.R.string.running_on) + ": "
                + DeviceUtils.getDeviceName() + " (" + System.getProperty("os.arch") + ")"
                + " " + getString(at.newvoice.mobilib.R.string.with_os) + " " + Build.VERSION.RELEASE + "<br/>"
                + getString(at.newvoice.mobilib.R.string.client_version) + ": " + getAndroidClientVersion() + "<br/>"
                + getString(at.newvoice.mobilib.R.string.client_build) + ": " + Utils.lastBuild();

        aboutMessage += "<br/>" + activity.getString(at.newvoice.mobilib.R.string.signed_with) + ": " + activity.getString(at.newvoice.mobilib.R.string.release_key);
        aboutMessage += "<br/><br/>";

        // The master section is always present: either the connection details or a fixed "No
        // master connection" line.
        if (MobiService.MASTER_SERVER_SETTINGS.isConnected()) {
            String mobi = MobiService.MASTER_SERVER_SETTINGS.getMobiRelease();
            // An empty release string skips the bold heading line but still writes the "connected
            // to" line below.
            if (!mobi.isEmpty()) {
                aboutMessage += "<b>MobiCall " + mobi + "</b><br/>";
            }
            aboutMessage += getString(at.newvoice.mobilib.R.string.connected_to) + " MobiCall ";

            // The version prefix and its dash separator are added only when non-empty, so the
            // server name then follows directly.
            if (!MobiService.MASTER_SERVER_SETTINGS.getNVTVer().isEmpty()) {
                aboutMessage += MobiService.MASTER_SERVER_SETTINGS.getNVTVer() + " - ";
            }
            aboutMessage += MobiService.MASTER_SERVER_SETTINGS.getServerName();
            // The server version line is omitted entirely when the value is null; the protocol
            // version line is always written.
            if (MobiService.MASTER_SERVER_SETTINGS.getServerVersion() != null) {
                aboutMessage += "<br/>" + getString(at.newvoice.mobilib.R.string.server_version) + " " + MobiService.MASTER_SERVER_SETTINGS.getServerVersion();
            }
            aboutMessage += "<br/>" + getString(at.newvoice.mobilib.R.string.proto_version) + " " + MobiService.MASTER_SERVER_SETTINGS.getProtocolVersion();
            // The secondary link status picks one of two resource strings depending on
            // isSecondaryConnected().
            aboutMessage += "<br/>" + getString(at.newvoice.mobilib.R.string.second_link) + " " + getString(MobiService.MASTER_SERVER_SETTINGS.isSecondaryConnected() ? at.newvoice.mobilib.R.string.service_not_wakelok_connected : at.newvoice.mobilib.R.string.service_not_wakelok_disconnected);
        } else {
            aboutMessage += "No master connection";
        }

        // Unlike the master block, the supervisor block has no else branch, so nothing at all is
        // shown when it is disconnected. It otherwise mirrors the master block line for line.
        if (MobiService.SUPERVISOR_SERVER_SETTINGS.isConnected()) {
            aboutMessage += "<br/><br/>";
            String mobi = MobiService.SUPERVISOR_SERVER_SETTINGS.getMobiRelease();
            if (!mobi.isEmpty()) {
                aboutMessage += "<b>MobiCall " + mobi + "</b><br/>";
            }
            aboutMessage += getString(at.newvoice.mobilib.R.string.connected_to) + " MobiCall ";

            if (!MobiService.SUPERVISOR_SERVER_SETTINGS.getNVTVer().isEmpty()) {
                aboutMessage += MobiService.SUPERVISOR_SERVER_SETTINGS.getNVTVer() + " - ";
            }
            aboutMessage += MobiService.SUPERVISOR_SERVER_SETTINGS.getServerName();
            if (MobiService.SUPERVISOR_SERVER_SETTINGS.getServerVersion() != null) {
                aboutMessage += "<br/>" + getString(at.newvoice.mobilib.R.string.server_version) + " " + MobiService.SUPERVISOR_SERVER_SETTINGS.getServerVersion();
            }
            aboutMessage += "<br/>" + getString(at.newvoice.mobilib.R.string.proto_version) + " " + MobiService.SUPERVISOR_SERVER_SETTINGS.getProtocolVersion();
            aboutMessage += "<br/>" + getString(at.newvoice.mobilib.R.string.second_link) + " " + getString(MobiService.SUPERVISOR_SERVER_SETTINGS.isSecondaryConnected() ? at.newvoice.mobilib.R.string.service_not_wakelok_connected : at.newvoice.mobilib.R.string.service_not_wakelok_disconnected);
        }

        // Appends a privacy policy anchor; setURLLinksClickable() below makes such anchors in the
        // message tappable.
        aboutMessage += "<br/><br/><a href=\"http://www.vendor.example/privacy-policy\">" + getString(at.newvoice.mobilib.R.string.privacy_policy) + "</a>";

        alertDialog.setURLLinksClickable();
        alertDialog.setTitle(getString(at.newvoice.mobilib.R.string.dialog_about_title));
        alertDialog.setMessage(StringUtils.fromHtml(aboutMessage));
        alertDialog.setType(ADialog.Type.alert);
        // The OK button closes the dialog.
        alertDialog.setButton(getString(at.newvoice.mobilib.R.string.dialog_about_ok), view -> alertDialog.dismiss());
        // The second button starts the log activity without dismissing this dialog.
        alertDialog.setButton2(at.newvoice.mobilib.R.string.send_logfile, view -> activity.startActivity(new Intent(activity, LogActivity.class)));
    }

    private String getString(int resId) {
        return m_Activity.getString(resId);
    }

    /**
     * Drops the last dot-separated component when the version has at least two dots. For example,
     * "1.2.3" becomes "1.2", while "1.2" is returned unchanged because it has only one dot.
     */
    private String getAppMinorVersion() {
        String ver = getAndroidClientVersion();
        if (StringUtils.countMatches(ver, ".") >= 2) {
            ver = ver.substring(0, ver.lastIndexOf("."));
        }
        return ver;
    }

    public void show() {
        alertDialog.show();
    }

    /**
     * Returns a fixed string, which is used both for the full client version line and as the input
     * to getAppMinorVersion().
     */
    private String getAndroidClientVersion() {
        return "15.0.0.15008_";
    }
}
