/*
 * Holds static helpers for the NVPOPUP message protocol. They escape text for XML and put an
 * NVPOPUP_ANSWER header carrying a CRC and byte size in front of outgoing XML. They read the size
 * and content type from incoming headers and parse hex timestamps. They also read a document's
 * root element name and pull file download metadata from the first two lines of a temp file. The
 * methods share no state and can be called independently.
 */
package at.newvoice.mobicall.xml;

import android.text.TextUtils;

import at.newvoice.mobicall.xml.incoming.FileDownloadMetaData;

import ch.newvoice.mobicall.crypt.CRC;
import ch.newvoice.mobicall.log.L;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class XmlUtil {
    /**
     * Values returned by parseContentTypeFromHeader.
     */
    static final String CONTENT_TYPE_JSON = "json";
    static final String CONTENT_TYPE_XML = "xml";

    private XmlUtil() {}


    /**
     * Null input gives an empty string. \p{C} matches control, format, private-use, surrogate and
     * unassigned characters, so a tab or newline also becomes '?'.
     */
    public static String sanitizeForXML(String data) {
        if (data == null)
            return "";

        // Replaces ", ', <, > and & with underscore. Then replaces every unprintable character with '?'
        return data.replaceAll("['\"<>&]", "_").replaceAll("\\p{C}", "?");
    }

    public static String createMessageWithHeader(String xmlMessage, String clientId)
	{
        // Size counts bytes in the platform default charset rather than characters, so non-ASCII
        // text gives a Size larger than length(). The CRC covers the same bytes.
        int xmlSize = xmlMessage.getBytes().length;
        // The CRC is widened to an unsigned long before hex formatting, so a value with its top
        // bit set is not printed as negative.
        String crcHex = Long.toHexString(CRC.toUnsignedLong(CRC.initCRC(1, xmlMessage.getBytes(), xmlSize)))
                .toUpperCase(Locale.ENGLISH);

		// The ClientID attribute is added only when clientId is non-null. Locale.US keeps the %d
		// digits ASCII whatever the device locale.
		String headerString = (clientId == null)
                ? String.format(Locale.US, "<?NVPOPUP_ANSWER CRC=\"%s\" Size=\"%d\"?>\n", crcHex, xmlSize)
                : String.format(Locale.US, "<?NVPOPUP_ANSWER CRC=\"%s\" Size=\"%d\" ClientID=\"%s\"?>\n", crcHex, xmlSize, clientId);
		StringBuilder buffer = new StringBuilder(headerString);
		buffer.append(xmlMessage);

		return buffer.toString();
	}
    
    public static Long readHexTimeStamp(String args) {
        if (TextUtils.isEmpty(args))
            return null;

        try {
            // The hex text is read as seconds and scaled to milliseconds, so "3C" gives 60 and
            // then 60000. Empty or non-hex input returns null instead of throwing.
            return Long.parseLong(args, 16) * 1000L;
        } catch (NumberFormatException e) {
            L.d("Could not be parsed as timestamp string: " + args);
            return null;
        }

    }

    /**
     * Returns the root tag name, or an empty string when parsing fails; the exception is only
     * logged.
     */
    public static String readRootElementName(String xmltext) {
        String name = "";
        DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
        // keep the parser from resolving external entities where supported
        try {
            domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }
        DocumentBuilder builder;
        Document doc;
        try {
            builder = domFactory.newDocumentBuilder();
            // The text is handed to the parser as UTF-8 bytes wrapped in an InputSource.
            doc = builder.parse(new InputSource(
                    new ByteArrayInputStream(xmltext.getBytes("utf-8"))));

            Element docEle = doc.getDocumentElement();
            name = docEle.getNodeName();
        } catch (Exception e) {
            L.e(e);
        }

        return name;
    }

    /**
     * Gets the content type, either "json" or "xml", from the message header
     * @param messageHeader message header
     * @return CONTENT_TYPE_JSON, CONTENT_TYPE_XML or null if neither matches
     */
    public static String parseContentTypeFromHeader(String messageHeader) {
        if (messageHeader != null) {
            // JSON is tested first because "NVPOPUP_PACKET_JSON" also contains "NVPOPUP_PACKET"
            // and would otherwise be classified as XML.
            if (messageHeader.contains("NVPOPUP_PACKET_JSON"))
                return CONTENT_TYPE_JSON;
            else if (messageHeader.contains("NVPOPUP_PACKET") || messageHeader.contains("NVPOPUP_ANSWER"))
                return CONTENT_TYPE_XML;
        }
        return null;
    }

    /**
     * Returns null when neither of the first two lines contains "filedata" or when reading fails.
     * For motion-JPEG or MP4 payloads it returns an empty metadata object. Otherwise it returns
     * what parseFrom yields for the opening tag.
     */
    static FileDownloadMetaData extractFileMetaData(File file) {
        String nextLine;
        String filedata;
        FileDownloadMetaData data = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            // we are only interested in the first two lines
            int index = 0;
            while (index < 2) {
                nextLine = reader.readLine();
                if ((nextLine != null) && (nextLine.contains("filedata"))) {
                    // video payloads are not parsed, an empty metadata object is returned for them
                    data = new FileDownloadMetaData();
                    if (!nextLine.contains("video/x-motion-jpeg")
                            && !nextLine.contains("video/mp4")) {
                        filedata = nextLine;
                        // Keeps the line up to and including the first '>', which is the opening
                        // tag alone. With no '>' the index is -1 + 1 = 0, giving an empty string.
                        filedata = filedata.substring(0,
                                filedata.indexOf(">") + 1);
                        data = FileDownloadMetaData.parseFrom(filedata);
                    }
                    break;
                }
                // A null line at end of file still counts toward the two-line limit, so a short
                // file ends the loop without error.
                index++;
            }
        } catch (IOException e) {
            L.e("MCALL", "Error while reading tempFile!", e);
            data = null;
        } finally {
            // Closing in finally releases the file handle on success, on the early break and after
            // an IOException.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    L.e(e);
                }
            }
        }
        return data;

    }

    public static int calculateSize(String data) {
        // For a header containing Size="123", this returns 123. If the marker is missing, -1 is
        // returned. A non-numeric value throws NumberFormatException.
        int start = data.indexOf("Size=\"") + 6;
        int stop = data.indexOf("\"", start);
        // The start >= 6 test detects a missing marker, because indexOf returns -1 and -1 + 6 = 5.
        // For Size="42"?> the substring between the marker and the next quote is "42". With no
        // closing quote stop is -1 and the method returns -1.
        if (data.length() > 0 && start >= 6 && stop > 0) {
            return Integer.parseInt(data.substring(start, stop));
        } else {
            L.e("MCALL",
                    "Error while parsing header to get size!");
        }
        return -1;
    }
}
