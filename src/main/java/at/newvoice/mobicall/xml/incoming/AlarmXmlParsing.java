/*
 * Turns one alarm XML message into an MSGRecord using Android's SAX element tree. A RootElement
 * for "alarm" gets child Elements, and each one has a listener that copies attributes or text into
 * the single alarmMsg that every lambda captures. Listeners fire in document order while Xml.parse
 * walks the input: the root start listener runs first, then child listeners in the order their
 * elements appear, and the root end listener runs last. Bad numbers in most attributes are logged
 * and skipped, but an exception that escapes a listener aborts the parse, and parse then returns
 * null. After parsing, an implausible timestamp is replaced with the current time.
 */
package at.newvoice.mobicall.xml.incoming;

import android.sax.Element;
import android.sax.ElementListener;
import android.sax.RootElement;
import android.sax.TextElementListener;
import android.text.TextUtils;
import android.util.Xml;

import at.newvoice.mobicall.MobiService;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.records.Attachment;
import at.newvoice.mobicall.records.MSGRecord;
import at.newvoice.mobicall.records.MSGResponse;
import at.newvoice.mobicall.xml.XmlUtil;

import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.util.DefaultStrings;

import java.util.Vector;

import org.xml.sax.Attributes;

public class AlarmXmlParsing {

    /**
     * Private so the class is used only through its static method.
     */
    private AlarmXmlParsing() {
    }

    /**
     * Builds the record from xmlInput. isMaster picks whether the master or the supervisor server
     * time offset goes into the delivery response time. Returns null when Xml.parse or any
     * listener throws.
     */
    public static MSGRecord parse(String xmlInput, final boolean isMaster) {
        final MSGRecord alarmMsg = new MSGRecord();
        // Type and status type are fixed before parsing, and no listener below sets them.
        alarmMsg.setType(1);
        alarmMsg.setStatusType("RE");

        // The SAX tree reacts only to registered elements. getChild matches only direct children
        // of its parent, and unregistered elements are ignored along with their content.
        final RootElement rootElement = new RootElement("alarm");
///
/// MOBICALL ATTRIBUTES
///
        final Element eMobicall = rootElement.getChild("mobicall");

///
/// RING ATTRIBUTES
///
        final Element eRing = rootElement.getChild("ring");

///
/// RECEIVE FILE ATTRIBUTES
///
        final Element eFile = rootElement.getChild("file");

///
/// CONFIRMATION ATTRIBUTES
///
        final Element eConfirmation = rootElement.getChild("confirmation");

///
/// MENU ATTRIBUTES
///
        final Element eMenu = rootElement.getChild("menu");

///
/// MESSAGE ATTRIBUTES
///
        final Element eMessage = rootElement.getChild("message");
        // theme is looked up as a child of alarm, not of message.
        final Element eTheme = rootElement.getChild("theme");
        // subject, displaymsg1 and textmsg are read only when nested directly inside message.
        final Element eSubject = eMessage.getChild("subject");
        final Element eDisplayMessage = eMessage.getChild("displaymsg1");
        final Element eTextMessage = eMessage.getChild("textmsg");

///
/// LOCATION ATTRIBUTES
///
        final Element eLocation = rootElement.getChild("location");
        // locname, longitude and latitude are read only when nested directly inside location.
        final Element eLocName = eLocation.getChild("locname");
        final Element eLongitude = eLocation.getChild("longitude");
        final Element eLatitude = eLocation.getChild("latitude");

///
/// ATTACHEMENT ATTRIBUTES
///
        final Element eAttachements = rootElement.getChild("attachements");
        // attachement, link and nvr all sit directly under attachements, and each gets its own
        // listener below.
        final Element eAttachement = eAttachements.getChild("attachement");
        final Element eLink = eAttachements.getChild("link");
        final Element eNvr = eAttachements.getChild("nvr");

///
/// CALLBACK ATTRIBUTES
///
        final Element eCallback = rootElement.getChild("callback");

///
/// SIMULATION ATTRIBUTES
///
        final Element eSimulation = rootElement.getChild("simulation");
        // accept and reject are matched only inside simulation.
        final Element eaccept = eSimulation.getChild("accept");
        final Element ereject = eSimulation.getChild("reject");

///
/// Simulation 'accept'
///
        eaccept.setStartElementListener(attributes -> {
            try {
                // A missing delay passes null to parseInt, which throws NumberFormatException; the
                // catch logs it and leaves the record untouched. A delay of 0 or more switches on
                // auto testing in accept mode with that delay, e.g. delay="5" gives accept with 5.
                // Negative values are ignored.
                int iSec = Integer.parseInt(attributes.getValue("delay"));
                if (iSec > -1) {
                    alarmMsg.setAutoTesting();
                    alarmMsg.setAcceptAutoTesting();
                    alarmMsg.setDelayAutoTesting(iSec);
                }
            } catch (Exception e) {
                L.e(e);
            }
        });

///
/// Simulation 'reject'
///
        ereject.setStartElementListener(attributes -> {
            try {
                // Same rules as accept but in reject mode. If both elements are present, their
                // setters run in document order.
                int iSec = Integer.parseInt(attributes.getValue("delay"));
                if (iSec > -1) {
                    alarmMsg.setAutoTesting();
                    alarmMsg.setRejectAutoTesting();
                    alarmMsg.setDelayAutoTesting(iSec);
                }
            } catch (Exception e) {
                L.e(e);
            }
        });

///
/// ROOT ELEMENT LISTENER
///
        rootElement.setElementListener(new ElementListener() {
            @Override
            public void end() {
                // The root end fires after every child, so this response is appended after any
                // posted-time response added by the mobicall listener.
                final MSGResponse response = new MSGResponse();
                response.RESPONSE_STATUS = 3;
                // The absolute value of the configured offset is added, so the response time is
                // never earlier than now. An offset of -2000 and one of 2000 both give now plus
                // 2000 ms.
                if (isMaster)
                    response.RESPONSE_TIME = System.currentTimeMillis() + Math.abs(MobiService.MASTER_SERVER_SETTINGS.getTimeOffset());
                else
                    response.RESPONSE_TIME = System.currentTimeMillis() + Math.abs(MobiService.SUPERVISOR_SERVER_SETTINGS.getTimeOffset());
                response.DELIVERED = true;
                alarmMsg.addResponseMSG(response);

                // Logged after all children have been handled, so these lines show the final
                // location, coordinates and attachment count.
                L.h("ALARM RECEIVED");
                L.h("- location:" + alarmMsg.getLocation());
                L.h("- lat:" + alarmMsg.getLatitude() + " / lon: " + alarmMsg.getLongitude());
                L.h("- attachments: " + alarmMsg.getNumberOfAttachments());
            }

            @Override
            public void start(Attributes attributes) {
                //ID
                String ref = attributes.getValue("ref");
                // An empty or missing ref gives id "-1" rather than null, so the record always
                // leaves this step with an id string.
                if (!TextUtils.isEmpty(ref)) {
                    alarmMsg.setId(ref);
                } else {
                    L.w("Missing ID! Fallback to '-1'");
                    alarmMsg.setId("-1");
                }

                //ALARMKEY
                String alarmKey = attributes.getValue("alarmkey");
                // A missing or empty alarm key falls back to "-1" as well.
                if (!TextUtils.isEmpty(alarmKey)) {
                    alarmMsg.setAlarmKey(alarmKey);
                } else {
                    alarmMsg.setAlarmKey("-1");
                }

                //TIME STAMP
                Long timeStamp = XmlUtil.readHexTimeStamp(attributes.getValue("alarmTimeStamp"));
                // If readHexTimeStamp returns null, the timestamp is left unset here. The mobicall
                // postedTimestamp may still set it, and the check after parsing replaces a value
                // of zero or less.
                if (timeStamp != null) {
                    alarmMsg.setTimeStamp(timeStamp);
                }

                //VALID PERIOD
                String validUntil = attributes.getValue("vp");
                // vp is a count of seconds, turned into an absolute end time. Example: vp="30"
                // gives 30000 ms plus the current time, and vp="0" or a negative value gives the
                // one minute default. A non-numeric vp makes parseLong throw outside any catch,
                // which ends the parse and returns null.
                if (!TextUtils.isEmpty(validUntil)) {
                    long validUntilTs = Long.parseLong(validUntil) * 1000;
                    if (validUntilTs <= 0) {
                        // Default validity is one minute
                        validUntilTs = 60 * 1000;
                    }
                    // Make the end date in the future (validUntil represents the total interval)
                    validUntilTs += System.currentTimeMillis();
                    alarmMsg.setValidEndTimeStamp(validUntilTs);
                } else {
                    // Without vp, the alarm is valid for one minute from now.
                    alarmMsg.setValidEndTimeStamp(System.currentTimeMillis() + 60 * 1000);
                }

                // Priority
                try {
                    // A missing prio hands null to parseInt; the exception is logged and the
                    // priority is left as it was.
                    int iPriority = Integer.parseInt(attributes.getValue("prio"));
                    alarmMsg.setPriority(iPriority);
                } catch (Exception e) {
                    L.e(e);
                }

                // Escalation Counter
                try {
                    // Only counts of 0 or more are stored. A missing or non-numeric value is
                    // logged and skipped.
                    int iEscalationCounter = Integer.parseInt(attributes.getValue("escalationCounter"));
                    if (iEscalationCounter > -1) {
                        alarmMsg.setEscalationCounter(iEscalationCounter);
                    }
                } catch (Exception e) {
                    L.e(e);
                }

                // Background Color
                String backgroundColor = attributes.getValue("color");
                // The root color is set only when non-empty. A theme element later in the document
                // overwrites it.
                if (backgroundColor != null && backgroundColor.length() > 0) {
                    alarmMsg.setBackgroundColor(backgroundColor);
                }
            }
        });

///
/// MOBICALL ATTRIBUTES
///
        eMobicall.setStartElementListener(attributes -> {

            // Server name
            String serverName = attributes.getValue("servername");
            // Server name, dbentry and dbentryEscal are each stored only when present and
            // non-empty.
            if (!TextUtils.isEmpty(serverName)) {
                alarmMsg.setServerName(serverName);
            }

            // DB ENTRY
            String dbEntry = attributes.getValue("dbentry");
            if (!TextUtils.isEmpty(dbEntry)) {
                alarmMsg.setDbEntry(dbEntry);
            }

            // DB ENTRY ESCALATION
            String dbEntryEscal = attributes.getValue("dbentryEscal");
            if (!TextUtils.isEmpty(dbEntryEscal)) {
                alarmMsg.setDbEntryEscal(dbEntryEscal);
            }

            // Posted_TIMESTAMP
            Long postedTimeStamp = XmlUtil.readHexTimeStamp(attributes.getValue("postedTimestamp"));
            // A posted timestamp overrides the alarm timestamp from the root, because this child
            // is processed after the root start. It also adds a delivered response with status 6
            // at that time, ahead of the status 3 response added at root end.
            if (postedTimeStamp != null) {
                alarmMsg.setTimeStamp(postedTimeStamp);
                final MSGResponse startResponse = new MSGResponse();
                startResponse.RESPONSE_STATUS = 6;
                startResponse.RESPONSE_TIME = alarmMsg.getTimeStamp();
                startResponse.DELIVERED = true;
                alarmMsg.addResponseMSG(startResponse);
            }
        });

///
/// RING ATTRIBUTES
///
        eRing.setStartElementListener(attributes -> {
            // Ring type
            String ringType = attributes.getValue("type");
            // Each ring attribute is parsed on its own, so one bad number is logged without
            // stopping the rest.
            if (ringType != null && ringType.length() > 0) {
                try {
                    int iVal = Integer.parseInt(ringType);
                    alarmMsg.setRingToneType(iVal);
                } catch (Exception e) {
                    L.e(e);
                }
            }

            // Anzahl der Rings
            String ringCount = attributes.getValue("rings");
            if (ringCount != null && ringCount.length() > 0) {
                try {
                    int iVal = Integer.parseInt(ringCount);
                    alarmMsg.setRings(iVal);
                } catch (Exception e) {
                    L.e(e);
                }
            }

            // Klingelton
            String ringtone = attributes.getValue("ringtone");
            if (!TextUtils.isEmpty(ringtone)) {
                alarmMsg.setClientRingtone(ringtone);
            }

            // Klingeltonlänge
            String ringtoneDuration = attributes.getValue("ringtoneDuration");
            // Both the duration and its flag are set only after the number parses, so a bad value
            // leaves both untouched.
            if (!TextUtils.isEmpty(ringtoneDuration)) {
                try {
                    alarmMsg.setRingtoneDuration(Integer.parseInt(ringtoneDuration));
                    alarmMsg.setIsRingtoneDurationSet(true);
                } catch (Exception e) {
                    L.e(e);
                }
            }

            // Vibration length
            String vibrationDuration = attributes.getValue("vibrationDuration");
            if (vibrationDuration != null && vibrationDuration.length() > 0) {
                try {
                    int iVal = Integer.parseInt(vibrationDuration);
                    alarmMsg.setVibrationDuration(iVal);
                    alarmMsg.setIsVibrationDurationSet(true);
                } catch (Exception e) {
                    L.e(e);
                }
            }

            // Vibration active
            String vibrationActive = attributes.getValue("vibrationActive");
            if (vibrationActive != null && vibrationActive.length() > 0) {
                try {
                    int iVal = Integer.parseInt(vibrationActive);
                    alarmMsg.setVibrationActive(iVal);
                } catch (Exception e) {
                    L.e(e);
                }
            }

            // Volume
            String volume = attributes.getValue("volume");
            // The volume setting is enabled only together with a volume that parses.
            if (volume != null && volume.length() > 0) {

                try {
                    int iVal = Integer.parseInt(volume);
                    alarmMsg.setVolume(iVal);
                    alarmMsg.setVolumeSettingEnabled(true);
                } catch (Exception e) {
                    L.e(e);
                }
            }

            String overrideMuteUser = attributes.getValue("overrideMute");
            if (overrideMuteUser != null && overrideMuteUser.length() > 0) {
                try {
                    // Only the value 1 turns override mute on. Any other number leaves it as it
                    // was, so this listener never turns it off.
                    if (Integer.parseInt(overrideMuteUser) == 1)
                        alarmMsg.setOverrideMute(true);
                } catch (Exception e) {
                    L.e(e);
                }
            }
        });

///
/// RECEIVE FILE ATTRIBUTES
///
        eFile.setStartElementListener(attributes -> {
            // source
            String sSource = attributes.getValue("source");
            //sourceError
            String sSourceError = attributes.getValue("Error");
            // The file element is only logged; its values are not stored in the record.
            L.d("source:" + sSource + " sourceError:" + sSourceError);
        });

///
/// CONFIRMATION ATTRIBUTES
///
        eConfirmation.setStartElementListener(attributes -> {
            // Confirmation type
            String type = attributes.getValue("type");
            // The confirmation type is set before the menu is read only if confirmation comes
            // first in the document, and that value decides the accept label below.
            if (!TextUtils.isEmpty(type)) {
                try {
                    int iType = Integer.parseInt(type);
                    alarmMsg.setConfirmationType(iType);
                } catch (Exception e) {
                    L.e(e);
                }
            }

            // Show after
            String showAfter = attributes.getValue("showafter");
            if (!TextUtils.isEmpty(showAfter)) {
                try {
                    int iShowAfter = Integer.parseInt(showAfter);
                    alarmMsg.setConfirmationShowAfter(iShowAfter);
                } catch (Exception e) {
                    L.e(e);
                }
            }

            // Confirmation password
            String password = attributes.getValue("password");
            if (!TextUtils.isEmpty(password)) {
                try {
                    alarmMsg.setConf_password(password);
                } catch (Exception e) {
                    L.e(e);
                }
            }
        });

///
/// MENU ATTRIBUTES
///
        eMenu.setStartElementListener(attributes -> {

            // Menu item ACCEPT
            String sAccept = attributes.getValue("accept");
            // The accept label depends on the confirmation type at the moment menu is read. Type 0
            // resolves against the yes default, and any other type against the accept default. An
            // absent or empty accept attribute clears the label to null.
            if (alarmMsg.getConfirmationType() == 0) {
                if (sAccept != null && sAccept.length() > 0) {
                    alarmMsg.setMenuAccept(DefaultStrings.getCorrectResource(sAccept, DefaultStrings.DEFAULT_STRING_YES, R.string.alarmortask_yes));
                } else {
                    alarmMsg.setMenuAccept(null);
                }
            } else {
                if (sAccept != null && sAccept.length() > 0) {
                    alarmMsg.setMenuAccept(DefaultStrings.getCorrectResource(sAccept, DefaultStrings.DEFAULT_STRING_ACCEPT, R.string.alarmortask_accept));
                } else {
                    alarmMsg.setMenuAccept(null);
                }
            }

            // Menu item CANCEL
            String sCancel = attributes.getValue("cancel");
            // Cancel, yes and no each resolve through DefaultStrings with their own default and
            // resource, or are cleared to null when missing.
            if (!TextUtils.isEmpty(sCancel)) {
                alarmMsg.setMenuCancel(DefaultStrings.getCorrectResource(sCancel, DefaultStrings.DEFAULT_STRING_CANCEL, R.string.alarmortask_cancel));
            } else {
                alarmMsg.setMenuCancel(null);
            }

            // Menu item YES
            String sYes = attributes.getValue("yes");
            if (!TextUtils.isEmpty(sYes)) {
                alarmMsg.setMenuYes(DefaultStrings.getCorrectResource(sYes, DefaultStrings.DEFAULT_STRING_YES, R.string.alarmortask_yes));
            } else {
                alarmMsg.setMenuYes(null);
            }

            // Menu item NO
            String sNo = attributes.getValue("no");
            if (!TextUtils.isEmpty(sNo)) {
                alarmMsg.setMenuNo(DefaultStrings.getCorrectResource(sNo, DefaultStrings.DEFAULT_STRING_NO, R.string.alarmortask_no));
            } else {
                alarmMsg.setMenuNo(null);
            }
        });

///
/// MESSAGE ATTRIBUTES
///
        // Subject
        eSubject.setEndTextElementListener(alarmMsg::setTitle);

        // Display message
        eDisplayMessage.setEndTextElementListener(body -> {
            // Empty display text is ignored, so an earlier value is kept. The subject above, by
            // contrast, is stored even when empty.
            if (!TextUtils.isEmpty(body)) {
                alarmMsg.setMessageShort(body);
            }
        });

        // Text message
        eTextMessage.setEndTextElementListener(body -> {
            if (!TextUtils.isEmpty(body)) {
                alarmMsg.setMessage(body);
            }
        });

///
/// Theme MESSAGE ATTRIBUTES
///
        eTheme.setStartElementListener(attributes -> {
            // Name
            alarmMsg.setThemeName(attributes.getValue("name"));
            //Theme title Font Size
            alarmMsg.setTitleFontSize(attributes.getValue("titleFontSize"));
            //Theme title Text Color
            alarmMsg.setTitleTextColor(attributes.getValue("titleTextColor"));
            //Theme message Font Size
            alarmMsg.setMessageFontSize(attributes.getValue("messageFontSize"));
            //Theme message Text Color
            alarmMsg.setMessageTextColor(attributes.getValue("messageTextColor"));
            // Background Color
            alarmMsg.setBackgroundColor(attributes.getValue("backgroundColor"));
        });

///
/// LOCATION ATTRIBUTES
///
        eLocName.setEndTextElementListener(alarmMsg::setLocation);
        // Coordinates are stored as the raw element text; no number parsing happens here.
        eLatitude.setEndTextElementListener(alarmMsg::setLatitude);
        eLongitude.setEndTextElementListener(alarmMsg::setLongitude);

///
/// ATTACHEMENT ATTRIBUTES
///
        eAttachement.setEndTextElementListener(attachementURL -> {
            // attachement url
            if (attachementURL != null && attachementURL.length() > 0) {
                // Only text containing "http" anywhere becomes an attachment. Other text is
                // dropped without logging.
                if (attachementURL.contains("http")) {
                    final Attachment currentAttachment;
                    // The extension test is a substring match, so a link containing ".png"
                    // anywhere, even in a query, counts as an image (type 102). Everything else
                    // becomes type 101.
                    if (attachementURL.contains(".jpg") || (attachementURL.contains(".png")) || attachementURL.contains(".bmp") ||
                            (attachementURL.contains(".img")) || (attachementURL.contains(".gif"))) {
                        // Take images directly
                        currentAttachment = new Attachment();
                        currentAttachment.type = 102;
                        currentAttachment.link = attachementURL;
                        alarmMsg.addAttachment(currentAttachment);
                    } else {
                        // Take all files as URL
                        currentAttachment = new Attachment();
                        currentAttachment.type = 101;
                        currentAttachment.link = attachementURL;
                        alarmMsg.addAttachment(currentAttachment);
                    }
                }
            }
        });

        // start and end share currentAttachment. start creates it and configures it from the
        // attributes; end sets its link from the element text and adds it to the record.
        eNvr.setTextElementListener(new TextElementListener() {
            private Attachment currentAttachment;

            @Override
            public void end(String body) {
                currentAttachment.link = body;
                // Video streams (type 105) keep the bare text as their link. Other attachments
                // with NVR on and a non-empty fileId get the id appended, e.g. text "clip" with
                // fileId "7" gives "clip?FILEID=7".
                if (currentAttachment.type != 105) {

                    if (currentAttachment.useNVR) {
                        if (currentAttachment.fileId != null && currentAttachment.fileId.length() > 0) {
                            currentAttachment.link = currentAttachment.link + "?FILEID=" + currentAttachment.fileId;
                        }
                    }
                }
                alarmMsg.addAttachment(currentAttachment);
            }

            @Override
            public void start(Attributes attributes) {
                currentAttachment = new Attachment();

                // videostream must equal "true", ignoring case; any other value takes the else
                // branch.
                if (attributes.getValue("videostream") != null && !attributes.getValue("videostream").isEmpty() && attributes.getValue("videostream").equalsIgnoreCase("true")) {
                    currentAttachment.type = 105;

                    // Check for attachment duration
                    String duration = attributes.getValue("duration");
                    if (duration != null && duration.length() > 0) {
                        // A non-numeric duration throws here outside any catch, which aborts the
                        // whole alarm parse and returns null.
                        currentAttachment.duration = Integer.parseInt(duration);
                    }

                } else {
                    // The type starts as 102 and becomes 104 when either duration or interval is
                    // given.
                    currentAttachment.type = 102;
                    currentAttachment.fileId = attributes.getValue("fileId");

                    // Check for attachment duration
                    String duration = attributes.getValue("duration");
                    String interval = attributes.getValue("interval");

                    if (!TextUtils.isEmpty(duration)) {
                        currentAttachment.duration = Integer.parseInt(duration);
                        currentAttachment.type = 104;
                    }

                    if (!TextUtils.isEmpty(interval)) {
                        currentAttachment.interval = Float.parseFloat(interval);
                        currentAttachment.type = 104;
                    }

                    // A missing useNVR means NVR is on. Only the exact text "false" turns it off;
                    // other values leave the Attachment's own default.
                    if (attributes.getValue("useNVR") == null) {
                        // Default value is 'NVR is enabled'
                        currentAttachment.useNVR = true;
                    } else if (attributes.getValue("useNVR").equals("false")) {
                        currentAttachment.useNVR = false;
                    }
                }
            }
        });

        //CAMERA LINK ATTRIBUTES
        eLink.setStartElementListener(attributes -> {
            // The camera link is set only when address is present and non-empty.
            if (!TextUtils.isEmpty(attributes.getValue("address")))
                alarmMsg.setCameraLink(attributes.getValue("address"));
        });

        eCallback.setStartElementListener(attributes -> {
            String number = attributes.getValue("number");
            String type = attributes.getValue("type");

            // The callback type is accepted only when it is exactly three characters long.
            // Otherwise it is skipped, while the number is still stored.
            if (type != null && type.length() == 3) {
                alarmMsg.setCallbackType(type);
            }

            if (number != null && number.length() > 0) {
                alarmMsg.setCallbackNumber(number);
            }
        });

///
/// PARSE WHOLE XML CODE
///
        try {
            // Xml.parse runs every listener synchronously, so alarmMsg is complete when it
            // returns.
            Xml.parse(xmlInput, rootElement.getContentHandler());
            // A timestamp of zero or less, or one later than now, is replaced with the current
            // time. This happens, for example, when neither alarmTimeStamp nor postedTimestamp was
            // read.
            if (alarmMsg.getTimeStamp() <= 0 || alarmMsg.getTimeStamp() > System.currentTimeMillis()) {
                // If alarm timestamp is invalid, set the current timestamp instead
                alarmMsg.setTimeStamp(System.currentTimeMillis());
            }

            L.d("XML ALARM DONE! Attachments: " + alarmMsg.getNumberOfAttachments());
            Vector<Attachment> vAttachments = alarmMsg.getAttachments();
            if (vAttachments != null) {
                for (Attachment attachment : vAttachments) {
                    L.d(".. " + attachment);
                }
            }

        } catch (Exception e) {
            // Any exception from Xml.parse or from a listener lands here, and the partly filled
            // record is discarded.
            L.e("xml alarm parse fail!");
            L.e(e);
            return null;
        }
        return alarmMsg;
    }
}
