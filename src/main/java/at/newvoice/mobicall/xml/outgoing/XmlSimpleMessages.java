/*
 * Static builders for short outgoing requests and replies: config export and backups, alarm lists,
 * remarks, confirmations and comments, room, hotel and minibar queries, push token, attachments
 * and beacon list, presence, open tasks, video calls, lone-worker start and stop, and an uploaded
 * file. Each builds a small XML fragment by string concatenation and hands it to
 * XmlUtil.createMessageWithHeader with the NACID, so callers get the complete message. Free text
 * goes through XmlUtil.sanitizeForXML directly or through escape, while several ids, numbers and
 * tokens are inserted as given. NACID is the first argument in some methods and the last in
 * others.
 */
package at.newvoice.mobicall.xml.outgoing;

import at.newvoice.mobicall.xml.XmlUtil;

public class XmlSimpleMessages
{
    private XmlSimpleMessages()
    {
    }

    /**
     * Keeps null as null instead of sanitizing it, so a null argument appears in the output as the
     * text null through string concatenation.
     */
    private static String escape(String value)
    {
        return value == null ? null : XmlUtil.sanitizeForXML(value);
    }

    public static String createNFCPositionMessage(String NACID, String position)
    {
        // timestamp is the epoch time in milliseconds at the moment the message is built.
        String result = "<NvPopupAnswer JobID=\"Position\">\n"
                + "  <Data Action=\"SendNFCTagPosition\" timestamp=\"" + System.currentTimeMillis() + "\">\n"
                + "    <position>" + XmlUtil.sanitizeForXML(position) + "</position>\n"
                + "  </Data>\n"
                + "</NvPopupAnswer>";
        result = XmlUtil.createMessageWithHeader(result, NACID);
        return result;
    }

    ////////////////////////////////////////////////
    ////// Application Config items ////////////////
    ////////////////////////////////////////////////
    public static String createGetConfigMessage(String NACID)
    {
        String command = "GetConfig";
        String result = "<device command=\"" + command + "\"/>";
        result = XmlUtil.createMessageWithHeader(result, NACID);
        return result;
    }

    public static String createExportConfigMessage(String NACID, String title, String content)
    {
        // content is appended as given, so it must already be well-formed XML; only the title is
        // sanitized.
        String result = "<config action=\"export\" title =\"" + XmlUtil.sanitizeForXML(title) + "\">";
        result += content + "</config>";
        result = XmlUtil.createMessageWithHeader(result, NACID);
        return result;
    }

    public static String createGetBackupRequestMessage(String NACID)
    {
        String result = "<config action=\"getbackuplist\" />";
        result = XmlUtil.createMessageWithHeader(result, NACID);
        return result;
    }

    /**
     * Unlike most builders here, the title comes before the NACID.
     */
    public static String createSendBackupLoadMessage(String title, String NACID)
    {
        String result = "<config action=\"getbackup\" title=\"" + XmlUtil.sanitizeForXML(title) + "\" />";
        result = XmlUtil.createMessageWithHeader(result, NACID);
        return result;
    }

    ////////////////////////////////////////////////
    ////////// Launch Alert ////////////////////////
    ////////////////////////////////////////////////
    public static String createGetLaunchAlertListMessage(String NACID)
    {
        String result = "<device command=\"getAlarmList\">\n" + "</device>\n";
        result = XmlUtil.createMessageWithHeader(result, NACID);
        return result;
    }

    public static String createRemarkMessage(String NACID, String ref, String command, String server, String remark,
                                             String solution)
    {
        // The remark becomes the element text of data, while the other values are attributes.
        String result = "<alarm " + "ref=\"" + escape(ref) + "\" command=\"" + escape(command) + "\">\n" + "<data>"
                + XmlUtil.sanitizeForXML(remark) + "</data>\n" + "<mobicall servername=\"" + escape(server) + "\" " + "dbentry=\""
                + escape(solution) + "\"/>\n" + "</alarm>";
        result = XmlUtil.createMessageWithHeader(result, NACID);
        return result;
    }

    public static String createConfirmMessage(String NACID, String ref, String command, String status, String server,
                                              String startDate, String remark, String solution, String taskGuid)
    {
        String result = "";
        String dispatchTaskGuid = "";
        // The taskId attribute appears only for a non-empty task id; the extra spaces around it
        // only widen the gap between attributes.
        if (taskGuid != null && taskGuid.length() > 0)
            dispatchTaskGuid = " taskId=\"" + escape(taskGuid) + "\" ";
        // With a remark, the data element holds it as text; with a null or empty remark, data is
        // self-closing and carries only the status.
        if (remark != null && remark.length() > 0)
            result = "<alarm " + "ref=\"" + escape(ref) + "\" " + dispatchTaskGuid + " command=\"" + escape(command) + "\">\n"
                    + "<data status=\"" + escape(status) + "\">" + escape(remark) + "</data>\n" + "<mobicall servername=\"" + escape(server)
                    + "\" " + "dbentry=\"" + escape(solution) + "\"/>\n" + "</alarm>";
        else
            result = "<alarm " + "ref=\"" + escape(ref) + "\" " + dispatchTaskGuid + " command=\"" + escape(command) + "\">\n"
                    + "<data status=\"" + escape(status) + "\"/>\n" + "<mobicall servername=\"" + escape(server) + "\" " + "dbentry=\""
                    + escape(solution) + "\"/>\n" + "</alarm>";
        result = XmlUtil.createMessageWithHeader(result, NACID);
        return result;
    }

    ////////////////////////////////////////////////
    /////////////// getRoomStatus //////////////////
    ////////////////////////////////////////////////
    public static String createRoomStatusMessage(String NACID)
    {
        String result = "<device command=\"getRoomStatus\">\n" + "</device>\n";
        result = XmlUtil.createMessageWithHeader(result, NACID);
        return result;
    }

    ////////////////////////////////////////////////
    /////////////// getHotelList ///////////////////
    ////////////////////////////////////////////////
    public static String getHotelListMessage(String NACID)
    {
        String result = "<device command=\"getHotelList\">\n" + "</device>\n";
        result = XmlUtil.createMessageWithHeader(result, NACID);
        return result;
    }

    ////////////////////////////////////////////////
    //////////////// getMinibarStatus //////////////
    ////////////////////////////////////////////////

    public static String getMinibarStatusMessage(String NACID)
    {
        String result = "<device command=\"getMinibarStatus\">\n" + "</device>\n";
        result = XmlUtil.createMessageWithHeader(result, NACID);
        return result;
    }

    ////////////////////////////////////////////////
    ///////////// comment Launch Alert /////////////
    ////////////////////////////////////////////////
    public static String getCommentXML(String NACID, String ref, String dispatchTaskGuid, String subject, String comment, String attachmentRef)
    {
        // The command is fixed to StatusUpdate with status comment, and subject and comment are
        // sent as attributes of the message element.
        String result = "<alarm ref=\"" + escape(ref) + "\"  taskId=\"" + escape(dispatchTaskGuid) + "\"  command=\"StatusUpdate\">\n";
        result += "<data status=\"comment\"/>\n";
        result += "<message subject=\"" + XmlUtil.sanitizeForXML(subject) + "\" message=\"" + XmlUtil.sanitizeForXML
                (comment) + "\" attachId=\"" + escape(attachmentRef) + "\" />";
        result += "</alarm>";
        result = XmlUtil.createMessageWithHeader(result, NACID);
        return result;
    }

    ////////////////////////////////////////////////
    /////////////// setRoomStatus //////////////////
    ////////////////////////////////////////////////
    public static String setRoomStatusMessage(String NACID, String room, int occupied, int clean, String UID)
    {
        // occupied and clean are written as decimal numbers; UID is inserted unchanged.
        String result = "<device command=\"setRoomStatus\" room=\"" + XmlUtil.sanitizeForXML(room);
        result += "\" occupation=\"" + occupied + "\" clean=\"" + clean
                + "\" uid=\"" + UID + "\" >\n";
        result += "</device>\n";
        result = XmlUtil.createMessageWithHeader(result, NACID);
        return result;
    }

    ////////////////////////////////////////////////
    //////////////////// Firebase //////////////////
    ////////////////////////////////////////////////

    public static String createFcmTokenMessage(String tokenService, String NACID)
    {
        String result = "<pushToken token=\"" + tokenService + "\" />";
        result = XmlUtil.createMessageWithHeader(result, NACID);
        return result;
    }

    public static String createAttachmentRequestMessage(String id, Integer seq, boolean cache, String NACID)
    {
        // seq is optional: id a, seq 2, cache true gives <getdata id="a" seq="2" cache="true"/>,
        // and a null seq drops that attribute to give <getdata id="a" cache="true"/>.
        String result = "<getdata id=\"" + id + (seq != null ? "\" seq=\"" + seq : "") + "\" cache=\"" + cache + "\"/>";
        result = XmlUtil.createMessageWithHeader(result, NACID);

        return result;
    }

    public static String createBeaconListRequest(String lastModifiedString, String NACID)
    {
        // last_modified is passed as given, so the caller controls its format; the beacon list is
        // always requested with cache true.
        String result = "<getdata id=\"beacon_list.xml\" cache=\"true\"  last_modified=\"" + lastModifiedString +
                "\" />";
        result = XmlUtil.createMessageWithHeader(result, NACID);
        return result;
    }

    public static String createMyPresenceStatusMessage(int status, String NACID)
    {
        String result = "<setpresencestatus status=\"" + status + "\"/>";
        result = XmlUtil.createMessageWithHeader(result, NACID);
        return result;
    }

    public static String createGetOpenTaskList(int orderBy, int limit, String NACID)
    {
        // The ordering value is written into the attribute named status.
        String result = "<getopentasklist status=\"" + orderBy + "\" limit=\"" + limit + "\" />";
        result = XmlUtil.createMessageWithHeader(result, NACID);
        return result;
    }

    public static String getRejectVideoMessage(String callId, String NACID)
    {
        String result = "<video action=\"reject\" callID=\"" + callId + "\" />";
        result = XmlUtil.createMessageWithHeader(result, NACID);
        return result;
    }

    public static String createStartLoneWorkerMessage(String NACID)
    {
        // Start and stop differ only in the command name passed to the shared helper.
        String result = createLoneWorkerCommandMessage("startLoneWorker");
        result = XmlUtil.createMessageWithHeader(result, NACID);

        return result;
    }

    public static String createStopLoneWorkerMessage(String NACID)
    {
        String result = createLoneWorkerCommandMessage("stopLoneWorker");
        result = XmlUtil.createMessageWithHeader(result, NACID);

        return result;
    }

    /**
     * Returns the bare device element; the callers add the header.
     */
    private static String createLoneWorkerCommandMessage(String command)
    {
        String result = "<device command=\"" + command + "\">\n";

        result += "</device>\n";

        return result;
    }

    public static String createGetPresenceStatusMessage(String NACID)
    {
        // Always asks for the presence status of all groups.
        String result = "<getpresencestatus groups=\"all\"/>";
        result = XmlUtil.createMessageWithHeader(result, NACID);

        return result;
    }

    public static String getVideoMessage(String recipientsId, String callId, String NACID)
    {
        String result = "<video recipientID=\"" + recipientsId + "\" callID=\"" + callId + "\" />";
        result = XmlUtil.createMessageWithHeader(result, NACID);

        return result;
    }

    public static String getFileMessageFromXML(String xmlFileText, String NACID)
    {
        // This value is overwritten on every path, either by the built message or by a wrapped
        // placeholder if building throws.
        String result = "empty";
        try
        {
            String filename = NACID + "_brinovo_zones_beacons.xml";
            String filetype = "xml";

            // size is the character count of the XML text, which follows the self-closing filedata
            // element unencoded as text/xml; a null xmlFileText throws here and ends in the catch.
            result = "<filedata size=\"" + xmlFileText.length() + "\" " + "filename=\""
                    + filename + "\" " + "useb64encoding=\"false\" " + "mimetype=\"text/" + filetype + "\" />\n";

            result += xmlFileText;

            result = XmlUtil.createMessageWithHeader(result, NACID);
        }
        catch (Exception e)
        {
            // The fallback still carries the header, so the caller always receives a wrapped
            // message.
            result = XmlUtil.createMessageWithHeader("empty", NACID);
        }

        return result;
    }
}
