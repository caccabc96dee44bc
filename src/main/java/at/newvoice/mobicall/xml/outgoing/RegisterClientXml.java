/*
 * Builds the Connect registration message: an NvPopupAnswer holding one Data element whose
 * attributes carry the OS and its release, the signing-key string resource, optional web
 * credentials, push token, two device identifiers, client version, build date, protocol version,
 * MAC, IP and a login flag. Token and credentials are read from the application shared preferences
 * on each call. A copy with the password masked is logged before the body is wrapped by
 * XmlUtil.createMessageWithHeader for the given NACID.
 */
package at.newvoice.mobicall.xml.outgoing;

import android.os.Build;
import android.text.TextUtils;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.xml.XmlUtil;

import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.util.DeviceUtils;
import ch.newvoice.mobicall.util.Utils;

import java.util.UUID;

public class RegisterClientXml
{
    public static final String XML_OS = "ANDROID";
    public static final String XML_VERSION = "3.10";

    private RegisterClientXml()
    {
    }

    public static String createRegisterClientXML(String NACID, boolean isAuthenticated)
    {
        // With no stored token a regeneration is broadcast, but this call does not wait for it, so
        // the message is still built now and tokenId stays null below.
        String tokenId = NApplication.getApplicationSharedPreferences().getString("fcm_token", null);
        if (tokenId == null)
            Utils.broadCastAction("ACTION_REGENERATE_FCM_TOKEN");

        String username = NApplication.getApplicationSharedPreferences().getString("webUsername", "");
        String password = NApplication.getApplicationSharedPreferences().getString("webPassword", "");

        String result = "<NvPopupAnswer JobID=\"Connect\">\n";

        //create data packet
        result += "<Data Action=\"Connect\" OS=\"" + XML_OS + "\" OS_VERSION=\"" + Build.VERSION.RELEASE;

        result += "\" SignedWith=\"" + NApplication.CONTEXT.getString(R.string.release_key);

        // Credentials are sent only as a pair; if either is empty, neither attribute appears.
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password))
        {
            result += "\" username=\"" + TextUtils.htmlEncode(username);
            result += "\" password=\"" + TextUtils.htmlEncode(password);
        }

        result += "\" PushToken=\"" + tokenId;
        // A name-based UUID of the Android ID bytes, so the same ID always yields the same
        // DeviceUUID; the Id attribute below carries the ID itself.
        result += "\" DeviceUUID=\"" + UUID.nameUUIDFromBytes(DeviceUtils.getAndroidId().getBytes());
        result += "\" ClientVersion=\"" + Utils.getAndroidClientVersion(NApplication.CONTEXT);
        result += "\" ModuleDate=\"" + Utils.lastBuild();

        result += "\" ProtocolVer=\"" + XML_VERSION;

        result += "\" Id=\"" + XmlUtil.sanitizeForXML(DeviceUtils.getAndroidId());

        result += "\" MAC=\"" + DeviceUtils.getMACAddress(null);
        result += "\" IP=\"" + Utils.getIPAddress(true);

        if (isAuthenticated)
        {
            result += "\" Login=\"1";
        }
        else
        {
            result += "\" Login=\"0";
        }
        result += "\">\n";

        //Add parameters
        result += "<ProtocolParameters NLOnPopupReceived=\"1\"/>\n";

        //Close Data packet
        result += "</Data>\n";

        //Close XML
        result += "</NvPopupAnswer>";

        // keep the password out of the log
        String logResult = TextUtils.isEmpty(password) ? result
                : result.replace("password=\"" + TextUtils.htmlEncode(password) + "\"", "password=\"***\"");
        // The mask matches the HTML-encoded password, because that is the form inserted into the
        // attribute.
        L.i("MCALL", logResult);

        //Add header and footer
        result = XmlUtil.createMessageWithHeader(result, NACID);
        return result;
    }
}
