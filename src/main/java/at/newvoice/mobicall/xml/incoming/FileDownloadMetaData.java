/*
 * Holds the attributes of a filedata XML element that describes a downloadable file. parseFrom
 * fills a fresh instance from the root element's attributes. Fields start as empty strings and
 * zero, so missing attributes still leave defined values.
 */
package at.newvoice.mobicall.xml.incoming;

import android.sax.RootElement;
import android.text.TextUtils;
import android.util.Xml;

import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.util.StringUtils;

import java.io.File;

public class FileDownloadMetaData {
	
	public String fileID;
	public int fileSize;
	public String mimeType;
	public String status;
	public String timeModified;
	
	public FileDownloadMetaData() {
		fileID = "";
		fileSize = 0;
		mimeType = "";
		status = "";
		timeModified = "";
		
	}
	
	public static FileDownloadMetaData parseFrom(String xmlInput) {
		final FileDownloadMetaData metaData = new FileDownloadMetaData();
		
		final RootElement rootElement = new RootElement("filedata");
		
///
/// Attributes
///
		rootElement.setStartElementListener(attributes -> {
			String id = attributes.getValue("id");
			// Each attribute overwrites its default only when present and non-empty.
			if(id!= null && id.length() > 0) {
				metaData.fileID = id;
			}
			
			String fileSize = attributes.getValue("size");
			if(!TextUtils.isEmpty(fileSize)) {
				try {
					// A non-numeric size is logged and leaves fileSize at 0.
					metaData.fileSize = Integer.parseInt(fileSize);
				} catch(Exception e) {
					L.e(e);
				}
			}
			
			String mimetype = attributes.getValue("mimetype");
			if(!TextUtils.isEmpty(mimetype)) {
				metaData.mimeType = mimetype;
			}
			
			String timeModified = attributes.getValue("time_modified");
			if(!TextUtils.isEmpty(timeModified)) {
				metaData.timeModified = timeModified;
			}
			
			String status = attributes.getValue("status");
			if(!TextUtils.isEmpty(status)) {
				metaData.status = status;
			}
		});

///
/// Parse the xml
///
		try {
			Xml.parse(xmlInput, rootElement.getContentHandler());
			L.d("MCALL", "END FILEDOWNLOAD PARSER. Read xml "
					+ StringUtils.truncate(xmlInput, 200) + " to fileID: "
					+ metaData.fileID + ", size: " + metaData.fileSize
					+ ", status: " + metaData.status + ", mimeType: "
					+ metaData.mimeType);
		} catch (Exception e) {
			// After a failure, the instance is still returned with whatever fields were read
			// before the error.
			L.e("MCALL",
					"XML File download Parse ERROR! Deleting file again.", e);

			// Abort add and remove file again
			File fDel = new File(metaData.fileID);
			// A file is deleted only when fileID names an existing regular file and equals that
			// file's own name. An id with a directory part therefore never matches.
			if (fDel.exists() && fDel.isFile()
					&& fDel.getName().equals(metaData.fileID)) {
				fDel.delete();
			}
		}
		return metaData;
	}
}
