/*
 * Turns a positionUpdate XML message into a MSGPositionUpdate by reading four groups of attributes
 * from the root element: alarm reference, location name, attachment, and the latitude/longitude
 * pair. Each group is copied only when present and non-empty. A message missing some groups still
 * yields a packet, with those fields left as the new object holds them. Only a parse exception
 * makes the method return null.
 */
package at.newvoice.mobicall.xml.incoming;

import android.sax.RootElement;
import android.text.TextUtils;
import android.util.Xml;

import at.newvoice.mobicall.records.MSGPositionUpdate;

import ch.newvoice.mobicall.log.L;

public class PositionUpdateXmlParsing {
    private PositionUpdateXmlParsing() {
    }

    public static MSGPositionUpdate parse(String incommingMessage, boolean isOmlyAttachment) {
        final String dataTag              = "positionUpdate";
        final MSGPositionUpdate positionUpdatePacket = new MSGPositionUpdate();

        RootElement root = new RootElement(dataTag);
        // The listener fires once, when the root positionUpdate element opens; no child elements
        // are registered, so only root attributes are read.
        root.setStartElementListener(attributes -> {
            final String alarmref = attributes.getValue("alarmReference"); // alarm reference number (String)
            if (!TextUtils.isEmpty(alarmref)) {
                positionUpdatePacket.setAlarmReference(alarmref);
            } else {
                L.e("Missing alarm reference! This will have no effect! Raw data: " + incommingMessage);
            }
            final String lname = attributes.getValue("locationName");
            if (!TextUtils.isEmpty(lname)) {
                positionUpdatePacket.setLocationName(lname);
            } else {
                L.w("Missing location name. Ignored");
            }
            final String attachment = attributes.getValue("attachment");
            if (!TextUtils.isEmpty(attachment)) {
                positionUpdatePacket.setAttachment(attachment);
            } else {
                L.w("Missing attachment. Ignored");
            }
            final String lat = attributes.getValue("latitude");
            final String lon = attributes.getValue("longitude");
            // Both coordinates must be non-empty: for example latitude="47.1" with no longitude
            // sets neither.
            if (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lon)) {
                positionUpdatePacket.setLocationCoordinates(lat, lon);
            } else {
                L.w("Missing latitude or longitude. Ignored");
            }
        });
        try {
            Xml.parse(incommingMessage, root.getContentHandler());
            L.d("MCALL", "XML POSITION UPDATE DONE! " + positionUpdatePacket.getAlarmReference() +
                ", Attachment: " + positionUpdatePacket.getAttachment());
        } catch (final Exception e) {
            L.e("MCALL", "xml alarm parse fail!");
            L.e(e);
            // Returning null here, instead of the partly filled packet, marks the whole message as
            // unusable.
            return null;
        }

        return positionUpdatePacket;
    }
}
