package at.newvoice.mobicall.model;

/**
 * What the socket read: the temporary file that holds a message's content (or a marker such as
 * "SOCKET_CLOSED" or "EMPTY_MESSAGE") and the content type the server announced for it.
 */
public class ReceivedMessageRef {

    private final String fileName;
    private final String contentType;

    public ReceivedMessageRef(String fileName, String contentType) {
        this.fileName = fileName;
        this.contentType = contentType;
    }

    public String getFileName() {
        return this.fileName;
    }

    public String getContentType() {
        return this.contentType;
    }

}
