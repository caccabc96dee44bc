package com.brinovo.android.backspin.common.utils;

import com.brinovo.android.backspin.common.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for handling JSON objects.
 */
public class JSONUtil {

    public static final String MODIFIED_AT = "modifiedAt";
    public static final String TYPE = "type";
    public static final String DTOS = "dtos";

    /**
     * Extracts the textual value of a key from a json.
     *
     * @param key      key of which the corresponding value shall be extracted from.
     * @param jsonBody json from wich value shall be extracted.
     * @return textual representation of value of returns empty string if anything fails.
     */
    public static String getValue(String key, JSONObject jsonBody) {
        // The empty string also marks failure, so a missing key and a stored "" look the same. A
        // null jsonBody throws, since only JSONException is caught.
        String result = new String();
        try {
            result = jsonBody.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.Network.e("error occurred: " + e);
        }
        return result;
    }

    /**
     * Extracts the textual value of a key from a json, which is provided as a JSON array.
     *
     * @param key      key of which the corresponding value shall be extracted from.
     * @param jsonBody json from wich value shall be extracted.
     * @return textual representation of value of returns empty string if anything fails.
     */
    public static String getArrayValue(String key, JSONObject jsonBody) {
        String result = new String();
        try {
            // Returns the array serialized as JSON text, e.g. "[1,2]". A missing key or a
            // non-array value yields "".
            result = jsonBody.getJSONArray(key).toString();
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.Network.e("error occurred: " + e);
        }
        return result;
    }

}
