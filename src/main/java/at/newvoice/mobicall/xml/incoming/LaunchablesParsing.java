/*
 * Reads a launchables document rooted at data into an MSGLaunchables: alarms and tasks from
 * alarmlist, cameras, TAE entries and calls from their lists, plus a server name. Location
 * elements nested in an alarm or task are attached to the most recently added alarm or task; this
 * works because SAX fires the parent's start before its children. A locationmap element is not
 * stored but broadcast with its text and nvxapp attribute. Any exception aborts the parse, and
 * null is returned.
 */
package at.newvoice.mobicall.xml.incoming;

import android.sax.Element;
import android.sax.RootElement;
import android.sax.TextElementListener;
import android.text.TextUtils;
import android.util.Xml;

import at.newvoice.mobicall.records.MSGLaunchables;

import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.util.Utils;

import org.xml.sax.Attributes;

public class LaunchablesParsing {

    private LaunchablesParsing() {
    }

    public static MSGLaunchables parse(String xmlInput) {
        final MSGLaunchables data = new MSGLaunchables();
///
/// MOBICALL ATTRIBUTES
///
        final RootElement rootElement = new RootElement("data");
        // Elements are matched only at these exact paths, so, for example, a camera outside
        // cameralist is ignored.
        final Element mobicallcall = rootElement.getChild("mobicall");
        final Element alarmListcall = rootElement.getChild("alarmlist");
        final Element alarmcall = alarmListcall.getChild("alarm");
        final Element taskcall = alarmListcall.getChild("task");
        final Element locationcall = alarmcall.getChild("location");
        final Element taskLocationcall = taskcall.getChild("location");
        final Element cameraListcall = rootElement.getChild("cameralist");
        final Element taeListcall = rootElement.getChild("taelist");
        final Element callList = rootElement.getChild("calls");
        final Element cameracall = cameraListcall.getChild("camera");
        final Element taecall = taeListcall.getChild("tae");
        final Element callcalls = callList.getChild("call");
        final Element eLocMapCall = rootElement.getChild("locationmap");

        mobicallcall.setStartElementListener(attributes -> {
            // Server name
            String serverName = attributes.getValue("servername");
            // The server name is set whenever the attribute exists, even if it is empty.
            if (serverName != null) {
                data.setServerName(serverName);
            }
        });

///
/// ALARMLIST ATTRIBUTES
///
        alarmcall.setStartElementListener(attributes -> {
            // addAlarm returns the new launch so the wav data can be attached to it.
            MSGLaunchables.Launch healthLaunch = data.addAlarm(attributes.getValue("key"), attributes.getValue("number"), attributes.getValue("message"));

            // WAV checksum and repeat count
            String wav_cksum = attributes.getValue("wav_cksum");
            // wav_repeat is required once a checksum other than "NO" is given. A missing or
            // non-numeric repeat throws and makes parse return null.
            if (!TextUtils.isEmpty(wav_cksum) && !wav_cksum.equals("NO")) {
                int wav_repeat = Integer.parseInt(attributes.getValue("wav_repeat"));
                healthLaunch.wavCheckSum = wav_cksum;
                healthLaunch.wavRepeatCount = wav_repeat;
            }
        });

        locationcall.setStartElementListener(locationCall -> {

            // The alarm element that contains this location has already been added, so the last
            // alarm is its parent.
            MSGLaunchables.Launch alarm = data.getLastElementAlarm();
            String key = locationCall.getValue("key");
            String number = locationCall.getValue("number");
            alarm.LOCATIONS.add(new MSGLaunchables.Location(key, number));
        });

///
/// TASKLIST ATTRIBUTES
///
        taskcall.setStartElementListener(attributes -> data.addTask(attributes.getValue("key"), attributes.getValue("number"), attributes.getValue("message")));

        taskLocationcall.setStartElementListener(locationCall -> {

            // Likewise, the enclosing task was added at its start, so the last task owns this
            // location.
            MSGLaunchables.Launch task = data.getLastElementTask();
            String key = locationCall.getValue("key");
            String number = locationCall.getValue("number");
            task.LOCATIONS.add(new MSGLaunchables.Location(key, number));
        });
///
/// CAMERALIST ATTRIBUTES
///
        cameracall.setStartElementListener(attributes -> data.addCamera(attributes.getValue("key"), attributes.getValue("number")));

///
/// TAELIST ATTRIBUTES
///
        taecall.setStartElementListener(attributes -> data.addTAE(attributes.getValue("key"), attributes.getValue("number"), attributes.getValue("locationType")));

///
/// CALLLIST ATTRIBUTES
///
        callcalls.setStartElementListener(attributes -> data.addCall(attributes.getValue("key"), attributes.getValue("number")));

        eLocMapCall.setTextElementListener(new TextElementListener() {
            private String nvxAppName = null;

            @Override
            public void start(Attributes attributes) {
                // The attribute is kept in the listener's field because the text only becomes
                // available at end.
                nvxAppName = attributes.getValue("nvxapp");
            }

            @Override
            public void end(String body) {
                // The broadcast is sent during parsing, so it goes out even if a later part of the
                // document fails and parse returns null.
                Utils.broadCastAction("NV_LOCMAP_RECEIVED",
                        "NV_LOCMAP_RECEIVED_DATA", body,
                        "NV_LOCMAP_NVX_APP", nvxAppName);
			}
		});

///
/// PARSE WHOLE XML CODE
///
        try {
            Xml.parse(xmlInput, rootElement.getContentHandler());
        } catch (Exception e) {
            L.e("MCALL", "xml launch parse fail:", e);
            // Null signals that the document could not be read, and any partial data is dropped.
            return null;
        }
        return data;
    }
}
