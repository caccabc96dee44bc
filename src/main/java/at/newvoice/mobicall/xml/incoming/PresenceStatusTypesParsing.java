/*
 * Reads a presencestatustypes XML message into a list of PresenceStatusTypeModel, one per direct
 * presencestatustype child, in document order. Entries with an unreadable or negative number, or
 * with no identifier, are left out. A parse exception returns null instead of the partial list.
 */
package at.newvoice.mobicall.xml.incoming;

import android.sax.Element;
import android.sax.RootElement;
import android.util.Xml;

import at.newvoice.mobicall.model.PresenceStatusTypeModel;

import ch.newvoice.mobicall.log.L;

import java.util.ArrayList;

public class PresenceStatusTypesParsing {
    private PresenceStatusTypesParsing() {
    }

    public static ArrayList<PresenceStatusTypeModel> parse(final String incommingMessage) {

        final ArrayList<PresenceStatusTypeModel> list = new ArrayList<>();
        final String packetTag             = "presencestatustypes";
        final String presencestatustypeTag = "presencestatustype";

        RootElement root = new RootElement(packetTag);
        Element presencestatustype = root.getChild(presencestatustypeTag);

        presencestatustype.setStartElementListener(attributes -> {
            int number;
            try {
                number = Integer.parseInt(attributes.getValue("number"));
            } catch (Exception e) {
                L.e(e);
                // -1 lets the check below reject an unreadable number together with any negative
                // number from the message.
                number = -1;
            }
            final String identifier = attributes.getValue("identifier");

            // For example number="2" identifier="away" is added, while number="-3" or a missing
            // identifier goes to the else branch; an empty identifier still passes.
            if (number > -1 && identifier != null) {
                list.add(new PresenceStatusTypeModel(number, identifier));
            } else {
                L.e("Error getting presence Statuses, number: " + number + "  identifier: " + identifier);
            }
        });

        try {
            Xml.parse(incommingMessage, root.getContentHandler());
            L.d("PARSING " + packetTag + " XML finished!");
        } catch (Exception e) {
            L.e("MCALL", "PARSING " + packetTag + " XML FAILED!", e);
            return null;
        }

        return list;
    }
}
