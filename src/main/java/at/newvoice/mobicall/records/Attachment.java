/*
 * Serializable record for one attachment: an integer kind code from the constants below, a link or
 * local file data, duration and interval values, and file identifiers. toString prints every field
 * except video.
 */
package at.newvoice.mobicall.records;

import android.provider.MediaStore;

import java.io.Serializable;

public class Attachment implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int ATTACHMENT_LINK = 101;
	public static final int ATTACHMENT_IMAGE = 102;
	public static final int ATTACHMENT_AUDIO = 103;
	public static final int ATTACHMENT_VIDEO = 104;
	public static final int ATTACHMENT_VIDEOSTR = 105;
	public static final int ATTACHMENT_PDF = 106;

	/**
	 * Defaults to ATTACHMENT_LINK; nothing here restricts it to the codes 101 to 106.
	 */
	public int type = ATTACHMENT_LINK;

	public String link = null;
	public MediaStore.Video video = null;

	/**
	 * Both duration and interval start at -1 rather than 0 until a caller assigns them.
	 */
	public int duration = -1;
	public float interval = -1;

    public String fileId;

    public String localFileData = null;
    public String nvrCurrentFn;
    public boolean useNVR;

    @Override
    public String toString() {
        return "Attachment{" +
                "type=" + type +
                ", link='" + link + '\'' +
                ", localFileData='" + localFileData + '\'' +
                ", duration=" + duration +
                ", interval=" + interval +
                ", fileId='" + fileId + '\'' +
                ", nvrCurrentFn='" + nvrCurrentFn + '\'' +
                ", useNVR=" + useNVR +
                '}';
    }
}
