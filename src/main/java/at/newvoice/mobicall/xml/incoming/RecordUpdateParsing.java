/*
 * Parses an update XML message into a RecordUpdate. The root element supplies the reference,
 * originator, last update, change message and status, and a message child supplies message text
 * and subject. The originator is compared with the given user name to mark the update as the
 * user's own. A parse exception returns null.
 */
package at.newvoice.mobicall.xml.incoming;

import android.sax.Element;
import android.sax.RootElement;
import android.text.TextUtils;
import android.util.Xml;

import at.newvoice.mobicall.records.RecordUpdate;

import ch.newvoice.mobicall.log.L;

public class RecordUpdateParsing {

    private RecordUpdateParsing() {

    }

    /**
     * @return update if parsing was successful, null otherwise.
     */
    public static RecordUpdate parse (String recordUpdate, final String mobicallUserName) {

        final RecordUpdate update = new RecordUpdate();
        final String dateTag = "update";
        final String messageTag = "message";

        final RootElement root = new RootElement(dateTag);
        final Element dataElement = root.getChild(messageTag);
        root.setStartElementListener(attributes -> {
            update.jobID = attributes.getValue("ref");
            update.originator = attributes.getValue("originator");
            // The comparison ignores case and is false when originator is missing; a null
            // mobicallUserName throws inside the listener, and the catch below turns that into a
            // null result.
            update.isOwnMessage = mobicallUserName.equalsIgnoreCase(update.originator);
            update.lastUpdate = attributes.getValue("lastupdate");
            update.changeMessage = attributes.getValue("changemessage");
            // Protection against receiving null here.
            final String newStatus = attributes.getValue("status");
            // A missing or empty status keeps whatever value the new RecordUpdate already holds,
            // rather than overwriting it with null.
            if (!TextUtils.isEmpty(newStatus)) {
                update.status = newStatus;
            }
        });
        // Both fields come from the message child's attributes, not its text; if several message
        // children appear, the last one wins.
        dataElement.setStartElementListener(attributes -> {
            update.message = attributes.getValue("message");
            update.subject = attributes.getValue("subject");
        });

        try {
            Xml.parse(recordUpdate, root.getContentHandler());

        } catch (final Exception e) {
            L.e("MCALL", "Could not parse update from  " + recordUpdate);
            L.e(e);
            return null;
        }
        return update;
    }
}
