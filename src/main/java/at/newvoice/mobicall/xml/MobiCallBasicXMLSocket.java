/*
 * Turns packets from the MobiCall servers, or relayed through FCM broadcasts, into calls on
 * abstract receive handlers that concrete subclasses implement. processIncomingPacket takes a temp
 * file. If XmlUtil finds file metadata, the base64 body is decoded to a second temp file, and
 * processLoadedFile stores it by mime type as a ringtone, wav, PDF, audio attachment, picture or
 * camera frame. Otherwise the text is read and routed to the JSON config handler or, by root
 * element name, through processReceivedXmlMessage. Wav downloads go one at a time: m_WavChecksum
 * holds pending IDs in insertion order, and each arriving wav triggers a request for the next. The
 * class also reads the server's password block to switch its socket streams to encryption, and
 * forwards config and backup broadcasts to the ConnectionManager.
 */
package at.newvoice.mobicall.xml;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Base64;
import android.util.Base64DataException;
import android.util.Base64InputStream;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.dialogs.CameraViewDialog;
import at.newvoice.mobicall.net.ConnectionManager;
import at.newvoice.mobicall.net.MobiCallBasicSocket;
import at.newvoice.mobicall.net.NetUtil;
import at.newvoice.mobicall.net.SocketConfig;
import at.newvoice.mobicall.records.Attachment;
import at.newvoice.mobicall.records.MSGRecord;
import at.newvoice.mobicall.xml.incoming.FileDownloadMetaData;
import at.newvoice.mobicall.xml.outgoing.RegisterClientXml;

import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.util.FileUtils;
import ch.newvoice.mobicall.util.StringUtils;
import ch.newvoice.mobicall.util.Utils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public abstract class MobiCallBasicXMLSocket extends MobiCallBasicSocket
{
	/**
	 * Maps wav file IDs still to be fetched to their expected checksum as uppercase hex. The
	 * LinkedHashMap keeps insertion order, so requestFirstWav always asks for the oldest pending
	 * ID. checkFileChecksum removes an entry only when the downloaded file matches.
	 */
	protected Map<String, String> m_WavChecksum = new LinkedHashMap<String, String>();

	public MobiCallBasicXMLSocket(ConnectionManager mgr, SocketConfig sc)
	{
		super(mgr, sc);
	}


	//////////////////
	// UTILS

	protected String getLocalizedMessage(String message)
	{
		// Maps server status codes to localized strings; "CONNECTION_ACCEPTED" and "Connection
		// accepted" give the same text, and any other code comes back unchanged. The message must
		// not be null, since a switch on a null String throws NullPointerException.
		switch (message)
		{
			case "NEW_CONNECTION_WITH_SAME_ID": return NApplication.CONTEXT.getString(R.string.NEW_CONNECTION_WITH_SAME_ID);
			case "CONNECTION_ACCEPTED":
			case "Connection accepted": return NApplication.CONTEXT.getString(R.string.CONNECTION_ACCEPTED);
			case "OS_NOT_ALLOWED": return NApplication.CONTEXT.getString(R.string.OS_NOT_ALLOWED);
			case "USER_OR_PASSWORD_NOT_VALID": return NApplication.CONTEXT.getString(R.string.USER_OR_PASSWORD_NOT_VALID);
			case "UNKNOWN_CLIENT_ID": return NApplication.CONTEXT.getString(R.string.UNKNOWN_CLIENT_ID);
			case "MAXIMUM_CLIENTS_REACHED": return NApplication.CONTEXT.getString(R.string.MAXIMUM_CLIENTS_REACHED);
			case "ALREADY_LOGGED_IN": return NApplication.CONTEXT.getString(R.string.ALREADY_LOGGED_IN);
		}
		return message;
	}



	//////////////////
	// RECEIVERS

	public static String NV_CONFIG_JSON_PAYLOAD = "NV_CONFIG_JSON_PAYLOAD";
	/**
	 * Action names and extra keys matched by onReceive; actions are compared ignoring case, extras
	 * are read by exact key.
	 */
	public static String NV_CONFIG_TITLE = "NV_CONFIG_SEND_TITLE";
	public static String NV_SEND_CONFIG_EXPORT = "NVCONFIG_SEND_EXPORT";
	public static String NV_CONFIG_GETBACKUPS = "NV_CONFIG_GET_BACKUPS";
	public static String NV_CONFIG_BACKUP_REQUEST = "NV_CONFIG_BACKUP_REQUEST";
	public static String NV_CONFIG_BACKUP_REQUEST_FILE = "NV_CONFIG_BACKUP_REQUEST_FILE";

	/**
	 * Handles broadcast actions for config export, backups and messages received over FCM
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// A null action matches nothing, because equalsIgnoreCase on a constant returns false for
		// null, so the intent is ignored.
		final String action = intent.getAction();

		if (NV_SEND_CONFIG_EXPORT.equalsIgnoreCase(action))
		{
			// These branches call getExtras() without a null check, so the intent must carry
			// extras; only the FCM popup branch guards it.
			String jsonPayload = intent.getExtras().getString(NV_CONFIG_JSON_PAYLOAD);
			String title = intent.getExtras().getString(NV_CONFIG_TITLE);
			// Each send is skipped without notice when the manager reports that no server can send
			// data; this method does not keep the request for later.
			if (m_mgr.canItSendDataOnAnyServer()) {
				m_mgr.sendConfigToMobiCall(title, jsonPayload);
			}
		} else if (NV_CONFIG_GETBACKUPS.equalsIgnoreCase(action)) {
			if (m_mgr.canItSendDataOnAnyServer())
				m_mgr.sendBackupRequest();
		} else if (NV_CONFIG_BACKUP_REQUEST.equalsIgnoreCase(action)) {
			String fileName = intent.getExtras().getString(NV_CONFIG_BACKUP_REQUEST_FILE);
			if (m_mgr.canItSendDataOnAnyServer())
				m_mgr.sendBackupLoad(fileName);
		}
		else if ("NV3G_POPUP_OVER_FCM".equalsIgnoreCase(action))
		{
			if (!m_mgr.canItSendDataOnAnyServer()) {
				// the alarm may have been received from FCM in the background,
				// so the connections have not been restored
				m_mgr.connect();
			}
			if ((intent.getExtras() != null))
			{
				String fcmString = intent.getExtras().getString("nv3gpopup");
				if (fcmString != null)
				{
					// The popup string is written to a timestamp-named temp file so it goes
					// through the same file-based path as socket packets. processIncomingPacket
					// treats it as coming from FCM, master and primary, as XML, and the method
					// that reads the file deletes it.
					String fileName = new StringBuilder()
							.append(ConnectionManager.STORAGE_PATH)
							.append("TempFile_")
							.append(System.currentTimeMillis())
							.toString();
					NetUtil.writeAppendToTempFile(fcmString.getBytes(), fileName);
					L.i("MCALL","Parse incoming packet from FCM.");
					processIncomingPacket(fileName, m_mgr, true, true, true, "xml");
				}
			}
		}
		else if ("at.newvoice.mobicall.ALARM_STATUS_UPDATE_OVER_FCM".equalsIgnoreCase(action))
		{
			if (!m_mgr.canItSendDataOnAnyServer()) {
				// the alarm status update may have been received from FCM in the background,
				// so the connections have not been restored
				m_mgr.connect();
			}

			// Unlike the popup, the status update string goes straight to receiveUpdate without a
			// temp file, and getExtras() is not null-checked here.
			String fcmString = intent.getExtras().getString("fcmStatusUpdate");

			receiveUpdate(m_mgr, fcmString);
		}
	}




	//////////////////
	// SENDERS

	/**
	 * Sends the update status message
	 * @param status the connection status
	 */
	public boolean updateStatus(boolean status) {
		// Builds the register-client XML from the manager's client ID and the given status, and
		// returns sendMessageBlocking's result.
		String xmlPayload = RegisterClientXml.createRegisterClientXML(m_mgr.getClientID(), status);
		return sendMessageBlocking(xmlPayload);
	}



	//////////////////
	// IN PACKETS

	@Override
	protected int processIncomingPacket(String file, ConnectionManager mgr, boolean bFromFCM, boolean bMaster, boolean bPrimary, String payloadType)
	{
		// Always returns 0. Metadata found by XmlUtil marks a file message: beacon_list.xml is
		// read as text for the beacon handler, any other file is decoded and stored, and the
		// method returns before any XML or JSON dispatch. Otherwise the text is logged, cut to
		// 1000 characters, and dispatched by payloadType.
		long decodedLoadedFileSize = 0;

		String payload;
		File tempFileIn = new File(file);
		String decodedFileName = "";

		FileDownloadMetaData xmlFileMetaData = XmlUtil.extractFileMetaData(tempFileIn);
		if (xmlFileMetaData != null)
		{
			if ("beacon_list.xml".equals(xmlFileMetaData.fileID))
			{
				// File with beacon positions received, parse it.
				payload = readPayloadFromIncomingPackage(tempFileIn);
				receiveKnownBeaconListFilePayload(payload, xmlFileMetaData);
			}
			else
			{
				// The decoded name carries the connection role and the current time, so master and
				// supervisor downloads get different file names.
				decodedFileName = new StringBuilder().append(ConnectionManager.STORAGE_PATH).append("DecodedFile_").append((bMaster ? "Master" : "Supervisor")).append(System.currentTimeMillis()).toString();
				decodedLoadedFileSize = decodeLoadedFile(tempFileIn, decodedFileName, xmlFileMetaData, bMaster);
				processLoadedFile(xmlFileMetaData, decodedFileName, decodedLoadedFileSize);
			}
			// we managed to get the file A) as a correct file or B) with an error that we got something (file or no file)
			return 0;
		}
		else
		{
			// nope, not a content only file message, parse as XML
			payload = readPayloadFromIncomingPackage(tempFileIn);
			if (bFromFCM)
				L.i("XML RECEIVED (FCM): " + StringUtils.truncate(payload, 1000));
			else
				L.i("XML RECEIVED ("+(bMaster ? "ma" : "su")+"/"+(bPrimary ? "prim" : "sec")+"): " + StringUtils.truncate(payload, 1000));
		}


		///////////////////
		// process payload
		if ("json".equals(payloadType))
		{
			// Only "json" bypasses the root-element switch; any other payloadType, including null,
			// is treated as XML.
			if (receiveRemoteConfigJSON(mgr, payload))
				L.i("Remote Config JSON from Mobicall parsed.");
			else
				L.e("Remote Config JSON parsing FAILED.");
		}
		else
		{
			processReceivedXmlMessage(payload, mgr, bMaster);
		}
		return 0;
	}

	/**
	 * Extracts the base64 content of a file message and decodes it into the given file
	 * @return the size of the decoded file, or 0 on a read/write error
	 */
	private static long decodeLoadedFile(File file, String decodedFileName, FileDownloadMetaData xmlFileMetaData, boolean bMaster)
	{
		// Copies the base64 body into a timestamped EncodedFile_ temp, stopping once the declared
		// fileSize characters are accounted for, then streams it through Base64InputStream into
		// decodedFileName. The input file and the encoded temp are deleted in every case. The
		// decoded file is deleted only when an IOException reaches the outer catch, and then 0 is
		// returned.
		long decodedFileSize = 0;
		String encodedFileName = new StringBuilder().append(ConnectionManager.STORAGE_PATH).append("EncodedFile_")
				.append(bMaster ? "Master" : "Supervisor").append(System.currentTimeMillis()).toString();
		File encodedFile = new File(encodedFileName);
		File decodedFile = new File(decodedFileName);
		FileReader reader = null;
		try {
			// read big block of chars from input xml file (skip xml part)
			// reconstruct base64 encoded file in second file
			String startBuf = "";
			char[] buffer = new char[4096];
			reader = new FileReader(file);
			int len;
			int total = 0;
			while ((len = reader.read(buffer)) > 0) {
				total += len;
				StringBuilder buf = new StringBuilder().append(buffer);
				// The XML header ends with "/>"; the three skipped characters are "/>" and the one
				// after it. Base64 text never contains '>', so only a chunk holding the header is
				// cut.
				if (buf.toString().contains("/>")) {
					int beginLenBase64 = buf.indexOf("/>") + 3;
					startBuf = buf.substring(beginLenBase64);
					NetUtil.writeAppendToTempFile(startBuf.getBytes(), encodedFileName);
				} else {
					NetUtil.writeAppendToTempFile(buf.toString().getBytes(), encodedFileName);
				}
				// Shrinks the buffer so the last read stays within the declared size. With
				// fileSize 5000 and no header in the first 4096 chars: total 4096, len2 = 4096 +
				// 4096 + 0 = 8192 ≥ 5000, so the buffer becomes 5000 - 4096 = 904 chars. The next
				// full read brings total to 5000 and the loop breaks.
				int len2 = buffer.length + total + startBuf.length();
				if (len2 >= xmlFileMetaData.fileSize) {
					buffer = new char[xmlFileMetaData.fileSize - total + startBuf.length()];
				}
				// startBuf keeps the remainder of the last chunk that held "/>", so its length is
				// counted in both size checks.
				if (total + startBuf.length() == xmlFileMetaData.fileSize) {
					break;
				}
			}
			// uncompress base64encoded file in temp decode file
			FileInputStream fis = new FileInputStream(encodedFile);
			OutputStream decodedStream;
			// If the output file cannot be opened, the input stream is closed before rethrowing,
			// so it is not left open; the outer catch then handles the error.
			try {
				decodedStream = new BufferedOutputStream(new FileOutputStream(decodedFile));
			} catch (IOException e1) {
				fis.close();
				throw e1;
			}
			Base64InputStream base64InputStream = new Base64InputStream(fis, Base64.DEFAULT);

			byte[] array = new byte[4096];
			try {
				int b;
				while ((b = base64InputStream.read(array)) > 0) {
					decodedStream.write(array, 0, b);
				}
			} catch (Base64DataException e1) {
				L.e("MCALL", "bad base64 " + decodedFileName);
				L.e(e1);
			} catch (IOException e1) {
				L.e(e1);
			} finally {
				base64InputStream.close();
				decodedStream.close();
				fis.close();
			}
			decodedFileSize = decodedFile.length();
		} catch (IOException e) {
			L.e("MCALL", "Error while reading/writing encoding/decoding files!", e);
			if (decodedFile.exists()) {
				if (!decodedFile.delete()) L.e("Couldn't delete DecodedFile");
			}
		} finally {
			// The input temp file is deleted here, so callers must not read it again after this
			// call.
			if (file.exists()) {
				if (!file.delete()) L.e("MCALL", "Couldn't delete TempFile");
			}
			if (encodedFile.exists()) {
				if (!encodedFile.delete()) L.e("MCALL", "Couldn't delete EncodedFile");
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ie) {
					L.e(ie);
				}
			}
		}
		return decodedFileSize;
	}

	/**
	 * This is the main brain, here we look through the incoming messages and are directed to the proper methods of
	 * the concrete classes
	 */
	private void processReceivedXmlMessage(String payload, ConnectionManager mgr, boolean bMaster)
	{
		// called for xml messages only
		String rootElement = XmlUtil.readRootElementName(payload);
		// Dispatches on the XML root element name; each case calls one abstract handler and logs
		// its boolean result. Only a few cases act on success beyond logging: a login completes
		// the master or supervisor logon on the manager, and launch, hoteldata, minibarstatus and
		// roomstatus broadcast an app action. keepaliveack is ignored, getlog broadcasts a log
		// request without parsing, and unknown roots are only logged.
		switch (rootElement)
		{
			case "connection":
			{
				// A failed login parse only logs, and neither logon-complete callback on the
				// manager runs.
				if (receiveLogin(mgr, payload, bMaster))
				{
					if (bMaster)
						m_mgr.logonOnMasterComplete();
					else
						m_mgr.logonOnSupervisorComplete();
				}
				else
				{
					L.e("Error parsing a logon (" + (bMaster ? "Master" : "Supervisor") + ")");
				}
				break;
			}
			case "keepaliveack":
				break;
			case "getlog":
			{
				L.d("MCALL","Send log to the server ("+(bMaster ? "Master" : "Supervisor")+")");
				Utils.broadCastAction("NV_APPLICATION_LOGS");
				break;
			}
			case "launch":
			{
				// Gets the launch answer
				if (receiveLaunchAnswer(mgr, payload))
				{
					Utils.broadCastAction("at.newvoice.mobicall.INTENT_ACTION_LAUNCHMESSAGE_CONFIRMED");
				}
				else
				{
					L.e("Error parsing launch answer message! (" + ((bMaster) ? "Master" : "Supervisor") + ")");
				}
				break;
			}
			case "opentasklist":
			{
				if (receiveOpenTaskList(mgr, payload))
				{
					L.d("opentasklist request received (" + ((bMaster) ? "Master" : "Supervisor") + ")");
				}
				else
				{
					L.e("Could not parse opentasklist request (" + ((bMaster) ? "Master" : "Supervisor") + ")");
				}
				break;
			}
			case "presencestatus":
			{
				if (receivePresencePersonStatuses(mgr, payload))
				{
					L.d("presencestatus request received (" + ((bMaster) ? "Master" : "Supervisor") + ")");
				}
				else
				{
					L.e("Could not parse presencestatus request (" + ((bMaster) ? "Master" : "Supervisor") + ")");
				}
				break;
			}
			case "presencestatustypes":
			{
				if (receivePresenceStatusTypes(mgr, payload))
				{
					L.d("presencestatustypes request received (" + ((bMaster) ? "Master" : "Supervisor") + ")");
				}
				else
				{
					L.e("Could not parse presencestatustypes request (" + ((bMaster) ? "Master" : "Supervisor") + ")");
				}
				break;
			}
			case "loc_priorities":
			{
				if (receiveLocPriorities(mgr, payload))
				{
					L.d("loc_priorities request received (" + ((bMaster) ? "Master" : "Supervisor") + ")");
				}
				else
				{
					L.e("Could not parse loc_priorities request (" + ((bMaster) ? "Master" : "Supervisor") + ")");
				}
				break;
			}
			case "loc_wifi_list":
			{
				if (receiveLocWiFis(mgr, payload))
				{
					L.d("loc_wifi_list request received (" + ((bMaster) ? "Master" : "Supervisor") + ")");
				}
				else
				{
					L.e("Could not parse loc_wifi_list request (" + ((bMaster) ? "Master" : "Supervisor") + ")");
				}
				break;
			}
			case "site_survey_req":
			{
				if (receiveSiteSurveyRequest(mgr, payload))
				{
					L.d("Site survey request received (" + ((bMaster) ? "Master" : "Supervisor") + ")");
				}
				else
				{
					L.e("Could not parse site survey request (" + ((bMaster) ? "Master" : "Supervisor") + ")");
				}
				break;
			}
			case "alarmlistsince":
			{
				if (receiveAlarmsSince(mgr, payload))
					L.d("alarmlistsince request received (" + ((bMaster) ? "Master" : "Supervisor") + ")");
				else
					L.e("Could not parse alarmlistsince request (" + ((bMaster) ? "Master" : "Supervisor") + ")");
				break;
			}
			case "ringtones":
			{
				if (receiveAllRingtonesRequest(mgr, payload))
					L.d("GetAllRingetones request received (" + ((bMaster) ? "Master" : "Supervisor") + ")");
				else
					L.e("Could not parse GetAllRingetones request (" + ((bMaster) ? "Master" : "Supervisor") + ")");
				break;
			}
			case "alarm":
			{
				if (receiveAlarm(mgr, payload, bMaster))
					L.v("Correctly parsed new alarm! (" + ((bMaster) ? "Master" : "Supervisor") + ")");
				else
					L.e("Error parsing new alarm! (" + ((bMaster) ? "Master" : "Supervisor") + ")");
				break;
			}
			case "task": {
				if (receiveTask(mgr, payload, bMaster))
					L.d("Correctly parsed new task! (" + ((bMaster) ? "Master" : "Supervisor") + ")");
				else
					L.e("Error parsing new task! (" + ((bMaster) ? "Master" : "Supervisor") + ")");
				break;
			}
			case "data":
			{
				if (receiveLaunchables(mgr, payload))
					L.d("Correctly parsed Requested Alarm message! (" + ((bMaster) ? "Master" : "Supervisor") + ")");
				else
					L.e("Error parsing Requested Alarm message! (" + ((bMaster) ? "Master" : "Supervisor") + ")");
				break;
			}
			case "hoteldata":
			{
				if (receiveRequestedHotel(mgr, payload))
				{
					Utils.broadCastAction("NV_HOTEL_DATA_RECEIVED");
					L.d("Correctly parsed Requested Hotel message! (" + ((bMaster) ? "Master" : "Supervisor") + ")");
				}
				else
					L.e("Error parsing Requested Hotel message! (" + ((bMaster) ? "Master" : "Supervisor") + ")");
				break;
			}
			case "minibarstatus":
			{
				if (receiveMinibarStatusMessage(mgr, payload))
				{
					L.d("Minibar status message! (" + ((bMaster) ? "Master" : "Supervisor") + ")");
					Utils.broadCastAction("NV_MINIBAR_STATUS_RECEIVED");
				}
				else
					L.e("Error parsing minibar status message! (" + ((bMaster) ? "Master" : "Supervisor") + ")");
				break;
			}
			case "roomstatus":
			{
				if (receiveRoomStatusMessage(mgr, payload))
				{
					L.d("Room status message! (" + ((bMaster) ? "Master" : "Supervisor") + ")");
					Utils.broadCastAction("NV_HOTEL_RECEIVED_ROOM_STATUS");
				}
				else
					L.e("Error parsing room status message! (" + ((bMaster) ? "Master" : "Supervisor") + ")");
				break;
			}
			case "update":
			{
				if (receiveUpdate(mgr, payload))
					L.d("Correctly parsed update message! (" + ((bMaster) ? "Master" : "Supervisor") + ")");
				else
					L.e("Error parsing update message! (" + ((bMaster) ? "Master" : "Supervisor") + ")");
				break;
			}
			case "filedata":
			{
				// File messages with metadata are handled in processIncomingPacket before this
				// switch. A filedata root that reaches here is logged as an error but still passed
				// to receiveFileData.
				L.e("Processing input `filedata` as content message! Should have been handled before!");
				if (receiveFileData(mgr, payload))
					L.d("Correctly parsed a file data message (" + ((bMaster) ? "Master" : "Supervisor") + ")");
				else
					L.e("Error parsing filedata message (" + ((bMaster) ? "Master" : "Supervisor") + ")");
				break;
			}
			case "info":
			{
				if (receiveInfo(mgr, payload))
					L.d("Correctly parsed info message! (" + ((bMaster) ? "Master" : "Supervisor") + ")");
				else
					L.e("Error parsing info message! (" + ((bMaster) ? "Master" : "Supervisor") + ")");
				break;
			}
			case "positionUpdate":
			{
				// positionUpdate reuses the alarm log texts, so the log lines alone do not tell it
				// from a new alarm.
				if (receiveAlarmPositionUpdate(mgr, payload, bMaster))
					L.v("Correctly parsed new alarm! (" + ((bMaster) ? "Master" : "Supervisor") + ")");
				else
					L.e("Error parsing new alarm! (" + ((bMaster) ? "Master" : "Supervisor") + ")");
				break;
			}
			case "report":
			{
				if (receiveAlarmReport(mgr, payload))
					L.d("Alarm report message! (" + ((bMaster) ? "Master" : "Supervisor") + ")");
				else
					L.e("Error parsing alarm report message! (" + ((bMaster) ? "Master" : "Supervisor") + ")");
				break;
			}
			case "config":
			{
				if (receiveConfig(mgr, payload))
					L.d("Correctly parsed a configuration update (" + ((bMaster) ? "Master" : "Supervisor") + ")");
				else
					L.e("Error parsing configuration message (" + ((bMaster) ? "Master" : "Supervisor") + ")");
				break;
			}
			case "configreply":
			{
				if (receiveConfigReply(mgr, payload))
					L.d("Correctly parsed a configuration reply (" + ((bMaster) ? "Master" : "Supervisor") + ")");
				else
					L.e("Error parsing configuration reply message (" + ((bMaster) ? "Master" : "Supervisor") + ")");
				break;
			}
			case "camera":
			{
				if (receiveCamRequest(mgr, payload))
					L.d("Camera request message! (" + ((bMaster) ? "Master" : "Supervisor") + ")");
				else
					L.e("Error parsing camera request message! (" + ((bMaster) ? "Master" : "Supervisor") + ")");
				break;
			}
			default:
				L.e("Error, received an unhandled message " + rootElement + " (" + ((bMaster) ? "Master" : "Supervisor") + ")");
				break;
		}
	}


	private static String readPayloadFromIncomingPackage(File xmlFile)
	{
		// Reads the whole file as text in 4096-char blocks and returns it; on an IOException the
		// error is logged and null is returned. The file is deleted in finally in both cases, so
		// each packet file can be read only once.
		final StringBuilder sbbuff = new StringBuilder();
		BufferedReader bfr = null;
		String payload = null;
		try
		{
			bfr = new BufferedReader(new FileReader(xmlFile));
			int len = 0;
			char[] chars = new char[4096];
			while ((len = bfr.read(chars)) > 0)
			{
				sbbuff.append(chars, 0, len);
			}
			payload = sbbuff.toString();
		}
		catch (IOException e)
		{
			L.e(e);
		}
		finally
		{
			if (xmlFile.exists())
				if (!xmlFile.delete())
					L.e("Couldn't delete temp file");
			if (bfr != null)
				try {
					bfr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return payload;
	}




	//////////////////
	// ENCRYPTION

	/**
	 *
	 * Read Password from socket and enable encryption
	 *
	 */
	public void readPasswordAndActivateEncryption(boolean bMaster)
	{
		// The master connection reads the password block only while encryption is off; the
		// supervisor connection reads it on every call. m_bEncryptionEnabled is one flag for both,
		// so once either side enables it, the master skips this step.
		if((!m_bEncryptionEnabled)||(!bMaster))
		{
			processPassword(bMaster);
		}
	}

	/**
	 *
	 * Read Password from socket and enable encryption
	 *
	 */
	private void processPassword(boolean bMaster)
	{
		try
		{
			// Reads a fixed 2048-character block as ISO-8859-1, where each byte maps to one char,
			// so casting a char back to byte recovers the raw byte. For each entry of passloc, the
			// key takes the character at that index plus one. Both streams of the chosen
			// connection are then switched to encryption with that key.
			InputStreamReader isr;
			if(bMaster)
			{
				isr = new InputStreamReader(m_inputStream, "ISO-8859-1");
			}
			else
			{
				isr = new InputStreamReader(m_lpInputStream , "ISO-8859-1");
			}
			int passLen = 2048;
			int recv = 0;
			char[] buffer = new char[passLen];
			while(recv < passLen)
			{
				// A block starting with 'n' means no encryption. The check runs before each read,
				// so it takes effect only after an earlier read returned fewer than 2048 chars.
				if(buffer[0]=='n')
				{
					L.d("MCALL", "No encryption used");
					return;
				}
				try
				{
					int n = isr.read(buffer, recv, passLen - recv);
					// End of stream, or a SocketException, abandons the read and leaves encryption
					// off for this connection.
					if (n < 0)
					{
						L.e("MCALL", "Error reading password: end of stream");
						return;
					}
					recv += n;
				}
				catch(SocketException se)
				{
					L.e("MCALL", "Error reading password: "+se.getMessage());
					return;
				}
			}
			byte[] passToUse = new byte[passloc.length];
			for(int i=0;i<passloc.length;++i)
			{
				passToUse[i] = (byte) buffer[passloc[i]+1];
			}
			m_bEncryptionEnabled = true;
			if(bMaster)
			{
				m_inputStream.setEncryption(m_bEncryptionEnabled, passToUse);
				m_outputStream.setEncryption(m_bEncryptionEnabled, passToUse);
			}
			else
			{
				m_lpInputStream.setEncryption(m_bEncryptionEnabled, passToUse);
				m_lpOutputStream.setEncryption(m_bEncryptionEnabled, passToUse);
			}
		}
		catch(Exception e)
		{
			L.e(e);
		}
	}



	/////////////////////
	// WAV & ATTACHMENTS

	public static class AttachmentRecord { public MSGRecord record; public Attachment attachment; }

	/**
	 * Finds the record to which the attachment is pointing
	 * @param fileId the fileId of the attachment
	 * @return the record to which that attachment is associated, or null if something went wrong
	 */
	protected static AttachmentRecord findRecordWithAttachment(String fileId)
	{
		// Scans every record and, for each, the escalated records of its job ID, and returns the
		// first attachment whose fileId equals the given ID together with the record that holds
		// it. A record with no attachments is skipped before its escalations are checked, so those
		// escalations are not searched. Any exception ends the scan and, like no match, gives
		// null.
		NApplication application = NApplication.CONTEXT;

		AttachmentRecord attachmentRecord = new AttachmentRecord();
		try
		{
			Vector<MSGRecord> records = application.getRecordsData().getAllRecords();
			for (MSGRecord record : records)
			{
				// record is set before its attachments are searched, so a hit returns the record
				// that owns the attachment; escalated records overwrite it the same way.
				attachmentRecord.record = record;

				Vector<Attachment> attachments = record.getAttachments();
				if (attachments == null)
					continue;

				for (Attachment attachment : attachments)
				{
					// Each attachment's fileId must be non-null; a null one throws, and the catch
					// turns that into a null result.
					if (attachment.fileId.equals(fileId))
					{
						attachmentRecord.attachment = attachment;
						return attachmentRecord;
					}
				}

				Vector<MSGRecord> escalations = application.getRecordsData().getAllEscalatedRecords(record.getJobId());
				if (escalations == null)
					continue;

				for (MSGRecord escalatedRecords : escalations)
				{
					attachmentRecord.record = escalatedRecords;
					if (escalatedRecords.getAttachments() == null)
						continue;

					for (Attachment attachment : escalatedRecords.getAttachments())
					{
						if (attachment.fileId.equals(fileId))
						{
							attachmentRecord.attachment = attachment;
							return attachmentRecord;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			L.e(e);
			L.d("MCALL", "Exception while trying to parse attachment as an alert");
		}
		L.w("MCALL", "No record found for attachment with ID " + fileId);

		return null;
	}



	protected void checkFileChecksum(String file, String fileId)
	{
		try
		{
			long value = Utils.checksumBufferedInputStream(file);

			// Long.toHexString gives lowercase hex without leading zeros, uppercased here; for
			// example 0xAB12 gives "AB12". The stored checksum must use the same form. On a match
			// the ID leaves the pending map; on a mismatch or an IOException it stays, so
			// requestFirstWav can ask for it again.
			String valuestr = Long.toHexString(value).toUpperCase();
			String expected_value = m_WavChecksum.get(fileId);

			L.d("Got checksum for id ("+fileId+") valuestr = "+valuestr+" expected "+expected_value);

			if (valuestr.equals(expected_value))
				m_WavChecksum.remove(fileId);
		}
		catch (IOException e)
		{
			L.e("MCALL", "Failed to get checksum", e);
		}
	}

	protected void requestFirstWav()
	{
		if (!m_WavChecksum.isEmpty()) {
			// Only the first pending ID is requested, so wav downloads go one at a time. Each
			// arrival in processLoadedFile checks its checksum and then calls here for the next.
			String fileId = (String) m_WavChecksum.keySet().toArray()[0];
			sendSoundRequest(fileId);
			L.d("Requested first key " + fileId);
		}
	}

	/**
	 * Checks the file and updated the readStatus if it is ok or error message otherwise
	 *
	 * @param fileMetaData before parsed
	 * @param decodedFileName decoded to userdata ready to parse
	 * @param decodedFileSize size obtained when reading the file
	 *
	 */
	protected void processLoadedFile(FileDownloadMetaData fileMetaData, String decodedFileName, long decodedFileSize)
	{
		// Stores a decoded download according to its metadata. A size mismatch asks the manager to
		// send the file again, and a NOT_FOUND status ends camera playback with a null picture or
		// just drops the file. A file ID that resolves outside STORAGE_PATH is rejected. Otherwise
		// the mime type picks the target path and the consumer: a ringtone broadcast, the wav
		// checksum chain, a PDF or audio attachment, the camera viewer, or a picture attachment.
		L.i("Parsing: " + decodedFileName + " (" + decodedFileSize + ")");
		File file = new File(decodedFileName);
		// On a mismatch, sendFileRequest asks again for the same file ID, and the local copy is
		// removed before returning.
		if (decodedFileSize != file.length()) {
			L.e("Sizes do not match for " + fileMetaData.fileID + ", retry! - Expected " + file.length() + " got " + decodedFileSize);
			m_mgr.sendFileRequest(fileMetaData.fileID, null, true, false);
			if (file.exists()) {
				if (!file.delete()) {
					L.w("Couldn't delete DecodedFile");
				}
			}
			return;
		}
		try {
			// status is compared with equalsIgnoreCase on the metadata value, so it must not be
			// null. The camera case comes first, so an empty camera reply clears PlayingCamera and
			// hands the viewer a null file.
			if(NApplication.PlayingCamera && fileMetaData.status.equalsIgnoreCase("NOT_FOUND"))
			{
				NApplication.PlayingCamera = false;
				this.sendCameraPicture(null);
				if (file.exists())
				{
					if (!file.delete())
					{
						L.w("Couldn't delete DecodedFile for playing camera");
					}
				}
				return;
			}
			if(fileMetaData.status.equalsIgnoreCase("NOT_FOUND"))
			{
				L.e("File " + decodedFileName + " NOT_FOUND in server!");
				if (file.exists()) {
					if (!file.delete()) {
						L.e("Couldn't delete DecodedFile");
					}
				}
				return;
			}
			// defPath uses the file ID as sent, and sanSemDefPath a sanitized form of it. With
			// STORAGE_PATH "/s/" and ID "../x", defPath resolves to "/x", which is outside "/s/",
			// so the file is dropped.
			String defPath = ConnectionManager.STORAGE_PATH + fileMetaData.fileID;
			String sanSemDefPath = ConnectionManager.STORAGE_PATH + FileUtils.sanitizeFileName(fileMetaData.fileID);
			if (!isInsideFolder(ConnectionManager.STORAGE_PATH, defPath)) {
				L.e("File ID " + fileMetaData.fileID + " points outside the storage folder. Ignored.");
				if (file.exists()) {
					if (!file.delete()) {
						L.e("Couldn't delete DecodedFile");
					}
				}
				return;
			}

			// Handle different mime-types
			switch (fileMetaData.mimeType) {
				case "nvapplication/ringtone":
					FileUtils.writeTempDecodedFileToPermanentLoc(decodedFileName, defPath, false);
					FileUtils.writeTempDecodedFileToPermanentLoc(decodedFileName, sanSemDefPath, true);
					// The broadcast is limited to this app's package and carries the file ID as
					// sent.
					Intent intentRingtone = new Intent("at.newvoice.mobicall.NV_RINGTONE_RECEIVED");
					intentRingtone.putExtra("at.newvoice.mobicall.NV_RINGTONE_RECEIVED_EXTRA_ID", fileMetaData.fileID);
					intentRingtone.setPackage(NApplication.CONTEXT.getPackageName());
					NApplication.CONTEXT.sendBroadcast(intentRingtone);
					break;
				case "application/wav": {
					String wav_def_path = defPath + ".wav";
					FileUtils.writeTempDecodedFileToPermanentLoc(decodedFileName, sanSemDefPath, false);

					// The checksum is taken on the path returned by the .wav copy. The next
					// pending wav is then requested whether or not this one matched.
					String wav_file = FileUtils.writeTempDecodedFileToPermanentLoc(decodedFileName, wav_def_path, true);
					checkFileChecksum(wav_file, fileMetaData.fileID);
					requestFirstWav();
					break;
				}

				case "unsupported/pdf": {
					AttachmentRecord ret = findRecordWithAttachment(fileMetaData.fileID);

					if (ret != null) {
						Attachment m_attachment = ret.attachment;

						// PDFs go to the app's external documents folder rather than STORAGE_PATH,
						// so the folder check is repeated against that directory.
						String docDir = NApplication.CONTEXT.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/";
						String def_path = docDir + fileMetaData.fileID + ".pdf";

						if (!isInsideFolder(docDir, def_path)) {
							L.w("PDF file ID " + fileMetaData.fileID + " points outside the documents folder. Ignored.");
							if (file.exists()) {
								if (!file.delete()) {
									L.e("Couldn't delete DecodedFile");
								}
							}
							return;
						}

						L.i("Attempting to store PDF file at: " + def_path);

						// The attachment is changed in place before the owner is notified, so the
						// callback sees the new type and local path.
						m_attachment.type = 106;
						m_attachment.localFileData = FileUtils.writeTempDecodedFileToPermanentLoc(decodedFileName, def_path, true);
						NApplication.CONTEXT.getAttachmentsOwner().onAttachmentReceived(fileMetaData.fileID, m_attachment.localFileData, ret);
					}
					else {
						L.w("No record found for fileID " + fileMetaData.fileID + ". Ignored.");
					}
				}
				break;

				case "unsupported/wav":
				case "unsupported/mp3": {
					AttachmentRecord ret = findRecordWithAttachment(fileMetaData.fileID);
					if (ret != null)
					{
						Attachment m_attachment = ret.attachment;
						m_attachment.type = 103;
						m_attachment.localFileData = FileUtils.writeTempDecodedFileToPermanentLoc(decodedFileName, sanSemDefPath, true);
						NApplication.CONTEXT.getAttachmentsOwner().onAttachmentReceived(fileMetaData.fileID, m_attachment.localFileData, ret);
					} else {
						L.w("No record found for fileID " + fileMetaData.fileID + ". Ignored.");
					}
				}
				break;

				default: {
						// While camera playback is on, every file of an unlisted mime type is
						// treated as a camera frame and is not matched to a record.
						if (NApplication.PlayingCamera) {
							String cameraRecordName = FileUtils.writeTempDecodedFileToPermanentLoc(decodedFileName, defPath, true);
							sendCameraPicture(cameraRecordName);
						} else {
							AttachmentRecord ret = findRecordWithAttachment(fileMetaData.fileID);
							if (ret != null)
							{
								Attachment m_attachment = ret.attachment;

								L.i("Attachment picture received " + defPath);
								FileUtils.writeTempDecodedFileToPermanentLoc(decodedFileName, sanSemDefPath, false);

								String payload = FileUtils.writeTempDecodedFileToPermanentLoc(decodedFileName, defPath, true);
								m_attachment.localFileData = payload;
								NApplication.CONTEXT.getAttachmentsOwner().onAttachmentReceived(fileMetaData.fileID, m_attachment.localFileData, ret);
							} else {
								L.e("Picture received for unknown record " + fileMetaData.fileID);
							}
						}
					}
					break;
			}
		} catch (OutOfMemoryError e) {
			// An OutOfMemoryError in any store step is caught, so it ends only this file's
			// handling; the decoded file is deleted.
			L.e("Cannot decode b64 encoded file \"" + fileMetaData.fileID + "\". Out of memory when calling Base64.decode");
			L.e(e);
			if (file.exists()) {
				if (!file.delete()) {
					L.e("Couldn't delete DecodedFile");
				}
			}
		}
	}


	/**
	 * Checks that a path built by appending a name to the given prefix stays inside the prefix's folder
	 */
	private static boolean isInsideFolder(String prefix, String path)
	{
		try {
			// Appending "x" and taking the parent gives the prefix's own folder when the prefix
			// ends with a separator; for example "/data/files/" gives "/data/files". A null parent
			// falls back to the working directory. Both sides are made canonical, which resolves
			// "..". The base gets a trailing separator, so "/data/files2/a" does not pass as
			// inside "/data/files". Any IOException counts as outside.
			File probe = new File(prefix + "x").getParentFile();
			String base = (probe != null ? probe : new File(".")).getCanonicalPath();
			if (!base.endsWith(File.separator))
				base = base + File.separator;
			return new File(path).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			L.e(e);
			return false;
		}
	}

	/**
	 * Called by requestFirstWav with the oldest pending wav ID; implemented by subclasses.
	 */
	protected abstract void sendSoundRequest(String fileid);


	// CAMERA
	protected CameraViewDialog m_cvd = null;

	/**
	 * Attach the camera viewer for displaying the incoming camera pictures
	 * @param cvd the camera viewer
	 */
	public void setCameraViewer(CameraViewDialog cvd)
	{
		// Replaces any earlier viewer; setting null stops frames being delivered.
		m_cvd = cvd;
	}

	/**
	 * Dispatches the arrived camera picture to the camera viewer
	 * @param file the picture in its temporary location
	 */
	protected void sendCameraPicture(String file)
	{
		// file is null when the server reported NOT_FOUND during playback. With no viewer set, the
		// picture is dropped.
		if (m_cvd != null)
			m_cvd.incomingPicture(file);
	}




	//////////////////
	// DISPATCHED
	// implemented in concrete XML Handler
	///////////////////

	protected abstract boolean receiveAllRingtonesRequest(ConnectionManager mgr, String payload);
	/**
	 * Each handler gets the raw payload text and returns whether it parsed it.
	 * processReceivedXmlMessage only logs that result, except for the login and the few cases that
	 * broadcast.
	 */
	protected abstract boolean receiveAlarm(ConnectionManager mgr, String payload, boolean bMaster);
	protected abstract boolean receiveAlarmPositionUpdate(ConnectionManager mgr, String payload, boolean bMaster);
	protected abstract boolean receiveAlarmReport(ConnectionManager mgr, String payload);
	protected abstract boolean receiveAlarmsSince(ConnectionManager mgr, String payload);
	protected abstract boolean receiveCamRequest(ConnectionManager mgr, String payload);
	protected abstract boolean receiveConfig(ConnectionManager mgr, String payload);
	protected abstract boolean receiveConfigReply(ConnectionManager mgr, String payload);
	protected abstract boolean receiveFileData(ConnectionManager mgr, String payload);
	protected abstract boolean receiveInfo(ConnectionManager mgr, String payload);
	/**
	 * Gets the text of beacon_list.xml; it returns nothing, and processIncomingPacket returns 0
	 * regardless.
	 */
	protected abstract void receiveKnownBeaconListFilePayload(String payload, FileDownloadMetaData xmlFileMetaData);
	protected abstract boolean receiveLaunchAnswer(ConnectionManager mgr, String payload);
	protected abstract boolean receiveLaunchables(ConnectionManager mgr, String payload);
	protected abstract boolean receiveLocPriorities(ConnectionManager mgr, String payload);
	protected abstract boolean receiveLocWiFis(ConnectionManager mgr, String payload);
	/**
	 * bMaster decides which logon-complete callback follows a true return.
	 */
	protected abstract boolean receiveLogin(ConnectionManager mgr, String payload, boolean bMaster);
	protected abstract boolean receiveMinibarStatusMessage(ConnectionManager mgr, String payload);
	protected abstract boolean receiveOpenTaskList(ConnectionManager mgr, String payload);
	protected abstract boolean receivePresencePersonStatuses(ConnectionManager mgr, String payload);
	protected abstract boolean receivePresenceStatusTypes(ConnectionManager mgr, String payload);
	/**
	 * Called only when payloadType is "json".
	 */
	protected abstract boolean receiveRemoteConfigJSON(ConnectionManager mgr, String payload);
	protected abstract boolean receiveRequestedHotel(ConnectionManager mgr, String payload);
	protected abstract boolean receiveRoomStatusMessage(ConnectionManager mgr, String payload);
	protected abstract boolean receiveSiteSurveyRequest(ConnectionManager mgr, String payload);
	protected abstract boolean receiveTask(ConnectionManager mgr, String payload, boolean bMaster);
	/**
	 * Also called directly from onReceive with the FCM status update string.
	 */
	protected abstract boolean receiveUpdate(ConnectionManager mgr, String payload);
}
