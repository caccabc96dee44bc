/*
 * Builds a PresencePersonStatuses from a presencestatus XML message. The root's complete attribute
 * sets isComplete, and each direct person child adds one PresencePersonStatusModel. A person whose
 * accountuuid is missing or not a valid UUID is dropped, while a bad status only becomes -1. A
 * parse exception returns null, discarding any persons already added.
 */
package at.newvoice.mobicall.xml.incoming;

import android.sax.Element;
import android.sax.RootElement;
import android.util.Xml;

import at.newvoice.mobicall.model.PresencePersonStatusModel;
import at.newvoice.mobicall.model.PresencePersonStatuses;

import ch.newvoice.mobicall.log.L;

import java.util.UUID;

public class PresencePersonStatusesParsing {
    private PresencePersonStatusesParsing() {
    }

    public static PresencePersonStatuses parse(final String incommingMessage) {

        final PresencePersonStatuses personstats           = new PresencePersonStatuses();
        final String presenceStatusesTag = "presencestatus";
        final String personTag           = "person";

        RootElement presenceStatusesRoot = new RootElement(presenceStatusesTag);
        Element presencePerson = presenceStatusesRoot.getChild(personTag);

        presenceStatusesRoot.setStartElementListener(attributes -> {
            try {
                // Boolean.parseBoolean returns false for a missing or non-"true" value instead of
                // throwing, so isComplete is true only for a case-insensitive "true".
                personstats.isComplete = Boolean.parseBoolean(attributes.getValue("complete"));
            } catch (Exception e) {
                L.e(e);
            }

        });

        presencePerson.setStartElementListener(attributes -> {
            UUID id;
            try {
                id = UUID.fromString(attributes.getValue("accountuuid"));
            } catch (Exception e) {
                L.e(e);
                id = null;
            }
            final String name           = attributes.getValue("persname");
            int    statusNumber;
            try {
                statusNumber = Integer.parseInt(attributes.getValue("status"));
            } catch (Exception e) {
                L.e(e);
                // -1 marks an unreadable status, and the person is still added with it: for
                // example status="busy" gives statusNumber -1.
                statusNumber = -1;
            }
            // The name may be null; only the UUID decides whether the person is kept.
            if (id != null) {
                personstats.presencePersonStatuses.add(new PresencePersonStatusModel(id, name, statusNumber));
            }
        });

        try {
            Xml.parse(incommingMessage, presenceStatusesRoot.getContentHandler());
            L.d("MCALL", "PARSING presencestatuses XML finished!");
        } catch (Exception e) {
            L.e("MCALL", "PARSING presencestatuses XML FAILED!");
            return null;
        }

        return personstats;
    }
}
