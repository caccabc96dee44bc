/*
 * Callbacks for one attachment request: put outcome, then stored file index and path.
 */
package at.newvoice.mobicall.mobiwear.messageapi;

public interface AttachmentListener {
    void onIncomingAttachment(int position, String path);
    void onRequestSuccess();
    void onRequestError(int statusCode, String statusMessage);
}
