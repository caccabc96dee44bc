/*
 * Turns a push payload string, parsed as a JSON object, into a message type plus a text. Keys are
 * tested in a fixed order, so the first match wins; invalid JSON or no known key yields the shared
 * unknown instance.
 */
package ch.newvoice.mobicall.fcm;

import org.json.JSONException;
import org.json.JSONObject;

public class FcmMessage {

	public static final FcmMessage UNKNOWN_MESSAGE = new FcmMessage("", MessageType.UNKNOWN);

	public static FcmMessage from(String fcmMessage) {
		try {
			JSONObject json = new JSONObject(fcmMessage);
			// With several keys present, e.g. {"alert":"A","keepalive":"1"}, this branch wins and
			// gives NEW_ALARM with text A.
			if (json.has("alert")) {
				return new FcmMessage(json.getString("alert"), MessageType.NEW_ALARM);
			} else if (json.has("keepalive")) {
				return new FcmMessage("keepalive", MessageType.KEEP_ALIVE);
			} else if (json.has("statusupdate")) {
				return new FcmMessage(json.getString("statusupdate"), MessageType.STATUS_UPDATE);
			} else if (json.has("location_active")) {
				// Survey mode and log requests keep the whole raw JSON string as their text, not
				// one field.
				return new FcmMessage(fcmMessage, MessageType.SURVEY_MODE);
			} else if (json.has("send_log")) {
				return new FcmMessage(fcmMessage, MessageType.SEND_LOG);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return UNKNOWN_MESSAGE;
	}

	private FcmMessage(String message, MessageType messageType) {
		this.message = message;
		this.messageType = messageType;
	}

	final String message;
	final MessageType messageType;

	public enum MessageType {
		UNKNOWN, NEW_ALARM, STATUS_UPDATE, KEEP_ALIVE, SURVEY_MODE, SEND_LOG;
	}

}
