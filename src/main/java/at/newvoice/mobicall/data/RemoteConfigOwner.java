/*
 * Copies configuration values from three sources into the application's shared preferences: a JSON
 * document, a parsed XML list, and the device's managed app restrictions. Each path looks up the
 * remote key in RemoteToLocalConfigKeyMap to get a local key and a type code (1 int, 2 boolean, 3
 * string), then writes the value with the matching typed putter. The JSON and XML paths collect
 * all writes in one editor and apply them once at the end. The restriction path starts at the
 * public Activity overload, which fetches the restriction bundle and the manifest entries, then
 * writes each entry separately and only when its stored value differs.
 */
package at.newvoice.mobicall.data;

import android.app.Activity;
import android.content.Context;
import android.content.RestrictionEntry;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.model.LocalKeyModel;
import at.newvoice.mobicall.xml.incoming.RemoteConfigParsing;

import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.util.RemoteToLocalConfigKeyMap;
import ch.newvoice.mobicall.util.Utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Handling the Remote Config and MDM restrictions (Remote Configuration on AfW Phones).
 */
public class RemoteConfigOwner {


    /**
     * Remote Config using JSON
     */
    public boolean processRemoteConfigJson(String s) {

        // One editor collects every write from this call, and nothing is applied until after the
        // loop, so if readTree throws IOException no preference is changed.
        SharedPreferences.Editor edit = NApplication.getApplicationSharedPreferences().edit();

        L.i("Receiving remote config JSON: " + s);
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode rootNode = mapper.readTree(s);

            // Counts the checksum plus every element visited, including unmapped ones, and is used
            // only in the log line after the loop.
            int debugConfigsCount = 0;

            // Set check sum
            JsonNode checksumNode = rootNode.path("checksum");
            // path() gives a missing node rather than null when "checksum" is absent, and
            // textValue() is null for missing or non-text nodes, so the checksum is stored only
            // when it is a non-empty JSON string.
            String checksumValue = checksumNode.textValue();
            L.v("RemoteConfig checksum: " + checksumValue);
            if (checksumValue != null && !checksumValue.isEmpty()) {
                Utils.setRemoteConfigChecksum(checksumValue);
                debugConfigsCount++;
            }

            // Save rest of elements
            JsonNode mainConfigNode = rootNode.path("mainConfig");
            // mainConfig is expected to be an object of sections, each an object of key/value
            // pairs; section names are ignored. For example, {"mainConfig":{"sip":{"port":5060}}}
            // yields key "port". When mainConfig is missing or is not an object, fields() is empty
            // and only the checksum is handled.
            for (Iterator<Map.Entry<String, JsonNode>> sections = mainConfigNode.fields(); sections.hasNext(); ) {
                Map.Entry<String, JsonNode> sectionNode = sections.next();
                JsonNode configsNode = sectionNode.getValue();

                for (Iterator<Map.Entry<String, JsonNode>> elements = configsNode.fields(); elements.hasNext(); ) {
                    debugConfigsCount++;
                    Map.Entry<String, JsonNode> element = elements.next();
                    String key = element.getKey();
                    JsonNode value = element.getValue();

                    if (key == null || value == null) {
                        continue;
                    }

                    // A mapped key is stored under its local name and converted to the mapped
                    // type, whatever its JSON node type. For example, the JSON string "5" for an
                    // int key becomes 5 through asInt(), and non-numeric text becomes 0.
                    LocalKeyModel localKeyModel = RemoteToLocalConfigKeyMap.getLocalKeyFromRemoteKey(key);
                    if (localKeyModel != null) {
                        String localKey = localKeyModel.getLocalKey();
                        int dataType = localKeyModel.getDataType();

                        L.i("Remote Config: Setting " + localKey + " to " + value);

                        switch (dataType) {
                            case 1: // int
                                edit.putInt(localKey, value.asInt());
                                break;
                            case 2: // boolean
                                edit.putBoolean(localKey, value.asBoolean());
                                break;
                            case 3: // string
                                String strVal = value.asText();
                                // asText() of a JSON null node is the text "null", so JSON null,
                                // an empty string and the literal string "null" all store an empty
                                // string instead of removing the key.
                                if (strVal == null || strVal.isEmpty() || strVal.equals("null")) {
                                    edit.putString(localKey, "");
                                } else {
                                    edit.putString(localKey, value.asText());
                                }
                                break;
                        }
                    } else {
                        // MISMATCH!
                        L.e("Could not find mapping for " + key + "(" + value.getNodeType() + "): " + value + ". Stored anyway!");

                        // Unmapped keys are stored under the raw remote key, with the type taken
                        // from the JSON node. Numbers are truncated to int (2.7 becomes 2), and
                        // null, array and object values are not written.
                        switch (value.getNodeType()) {
                            case BOOLEAN:
                                edit.putBoolean(key, value.asBoolean());
                                break;
                            case NUMBER:
                                edit.putInt(key, value.asInt());
                                break;
                            case STRING:
                                edit.putString(key, value.asText());
                                break;
                        }
                    }
                }
            }
            L.d("Successfully saved " + debugConfigsCount + " Remote Keys received from Mobicall");
            edit.apply();
        } catch (IOException e) {
            L.e(e);
        }
        // Returns true whether or not parsing succeeded; a parse failure is only logged.
        return true;
    }

    /**
     * Remote Config using XML
     */
    public void processRemoteConfigs(List<RemoteConfigParsing.RawRemoteConfig> allConfigs) {

        // Uses the same collect-then-apply-once pattern as the JSON path, but keys without a
        // mapping are skipped rather than stored.
        SharedPreferences.Editor edit = NApplication.getApplicationSharedPreferences().edit();

        for (RemoteConfigParsing.RawRemoteConfig raw : allConfigs) {
            L.v("Processing raw config: " + raw);

            LocalKeyModel localKeyModel = RemoteToLocalConfigKeyMap.getLocalKeyFromRemoteKey(raw.name);
            if (localKeyModel == null) {
                L.w("NOT processing config with key " + raw.name + ". Unknown to this " +
                        "app version.");
                continue;
            }

            int dataType = localKeyModel.getDataType();

            L.i("Remote Config: Setting " + localKeyModel.getLocalKey() + " to " + raw.value);

            switch (dataType) {
                case 1: // int
                    try {
                        // A value that is not a decimal int, such as "12a" or "", leaves the
                        // previously stored value unchanged.
                        int intVal = Integer.parseInt(raw.value);
                        edit.putInt(localKeyModel.getLocalKey(), intVal);
                    } catch (NumberFormatException e) {
                        L.e("Could not set config " + raw + ": Could not read value as int. Ignored.");
                    }
                    break;
                case 2: // boolean
                    // parseBoolean is true only for "true" in any letter case, so any other text
                    // stores false.
                    boolean boolVal = Boolean.parseBoolean(raw.value);
                    edit.putBoolean(localKeyModel.getLocalKey(), boolVal);
                    break;
                case 3: // string
                    // Unlike the JSON path, "null" in any letter case removes the key, so later
                    // reads fall back to their defaults.
                    if (raw.value.equalsIgnoreCase("null")) {
                        L.i("'Null' received. Deleting local stored value.");
                        edit.remove(localKeyModel.getLocalKey());
                    } else {
                        edit.putString(localKeyModel.getLocalKey(), raw.value);
                    }
                    break;
            }
        }

        edit.apply();
        L.i("Remote config (" + allConfigs.size() + " entries) applied.");
    }

    /**
     * Retrieving Mobile Device Management restrictions. This ist the entry of all MDM restrictions.
     *
     * @param activity Calling activity.
     */
    public void processManifestRestrictions(Activity activity) {
        // Returns early when the restrictions service or its bundle is unavailable. Otherwise it
        // pairs the values pushed by device management with the restriction entries declared for
        // this package, which supply each key's type.
        RestrictionsManager restrictionsManager = (RestrictionsManager) activity.getSystemService(Context.RESTRICTIONS_SERVICE);
        if (restrictionsManager == null) {
            L.e("RestrictionManager is null!");
            return;
        }
        Bundle restrictions = restrictionsManager.getApplicationRestrictions();
        if (restrictions == null) {
            L.e("Bundle of MDM restrictions is null!");
            return;
        }

        List<RestrictionEntry> manifestRestrictions = restrictionsManager.getManifestRestrictions(activity.getApplicationContext().getPackageName());

        processManifestRestrictions(restrictions, manifestRestrictions);
    }

    /**
     * After checking if restrictions are properly set, the process of saving the values into Shared
     * Preferences starts.
     *
     * @param restrictions         all MDM restrictions.
     * @param manifestRestrictions restrictions which are defined in the Manifest.
     */
    private void processManifestRestrictions(Bundle restrictions, List<RestrictionEntry> manifestRestrictions) {
        L.v("MDM Restrictions size: " + restrictions.size() + " | Manifest Restrictions: "
                + manifestRestrictions.size());

        // An empty bundle means no restrictions were pushed, so no preference is touched.
        if (restrictions.size() < 1) { // no MDM restrictions set
            L.h("There are no restrictions from MDM. | Restrictions in Manifest " + manifestRestrictions.size());
            return;
        }

        // something valuable came in, processing (loop through all manifest restrictions):
        for (RestrictionEntry restrictionsEntry : manifestRestrictions) {

            // Only keys declared in the manifest are considered; bundle keys without a declared
            // entry are never read.
            String key = restrictionsEntry.getKey();
            if (restrictions.containsKey(key)) {
                // restriction is set - add it to Shared Pref
                saveRestrictionToPref(restrictionsEntry, restrictions);
            } else {
                L.i("Not set via MDM: " + key);
            }
        }
    }

    /**
     * Save restrictions to shared pref.
     *
     * @param restrictionsEntry the restriction to set to SharedPref
     * @param restrictions      the MDM restrictions
     */
    private void saveRestrictionToPref(RestrictionEntry restrictionsEntry, Bundle restrictions) {

        // restrictions are only supported once android version is higher than lollipop
        if (Build.VERSION.SDK_INT <= 21) {
            // On API level 21 and below the entry is skipped and nothing is written.
            return;
        }

        String manifestKey = restrictionsEntry.getKey();
        int dataType = restrictionsEntry.getType();

        // The bundle is read with the getter for the declared type, boxing ints and booleans. A
        // missing int or boolean reads as 0 or false, so only an absent string produces the null
        // checked below.
        Object restValue = null;
        switch (dataType) {
            case RestrictionEntry.TYPE_BOOLEAN:
                restValue = restrictions.getBoolean(manifestKey);
                break;
            case RestrictionEntry.TYPE_INTEGER:
                restValue = restrictions.getInt(manifestKey);
                break;
            case RestrictionEntry.TYPE_STRING:
                restValue = restrictions.getString(manifestKey);
                break;
            // Other declared types, such as choice or multi-select, are logged and skipped.
            default:
                L.e("MCALL", "Unsupported restriction dataType: " + dataType);
                return;
        }

        if (restValue == null) { // happens if a string restriction is not set
            L.e("MCALL", "Reading of restriction values failed for: " + manifestKey + "(" +
                    dataType + ")");
            return;
        }

        SharedPreferences sharedPreferences = NApplication.getApplicationSharedPreferences();

        // The local type code decides how the value is compared and stored. Each case writes only
        // when the stored value differs, and applies its own editor immediately.
        LocalKeyModel localKeyModel = RemoteToLocalConfigKeyMap.getLocalKeyFromRemoteKey(manifestKey);

        if (localKeyModel != null) {
            String localKey = localKeyModel.getLocalKey();
            L.i("Setting restriction: " + localKey + " to " + restValue);

            int localDataType = localKeyModel.getDataType();

            switch (localDataType) {
                case 3: // string

                    String existingValue = sharedPreferences.getString(localKey, "");

                    // The comparison uses "" as the default, so an unset local string and an empty
                    // MDM string count as equal and nothing is written.
                    if (!existingValue.equals(restValue.toString())) {

                        SharedPreferences.Editor spe = sharedPreferences.edit();

                        // The literal "null" from MDM stores an empty string. Any other value is
                        // stored, and for the two keys below a flag marking it as set by MDM is
                        // also written; these flags are not cleared on this path.
                        String newValue = ""; // delete value from sharedPref, when "null" is set for MDM config

                        if (!restValue.toString().equals("null")) {
                            newValue = restValue.toString();

                            if (localKey.equals("ebClientID")) {
                                spe.putBoolean("isClientIdSetByMDM", true);
                            } else if (localKey.equals("webUsername")) {
                                spe.putBoolean("isUsernameSetByMDM", true);
                            }

                        }

                        L.v("Manifest key: " + manifestKey + " with value: " + newValue + " saved in Shared Pref!");

                        spe.putString(localKey, newValue);
                        spe.apply();
                    }

                    break;

                case 2: // boolean
                    Boolean manifestValueBool = null;

                    // contains() is checked first so an absent key is told apart from a stored
                    // false; an absent key is always written, even when the MDM value is false.
                    if (sharedPreferences.contains(localKey)) { // also comparing with true/false, hence null is treated as null not as false!
                        manifestValueBool = sharedPreferences.getBoolean(localKey, false);
                    }

                    try {
                        // If the declared restriction type differs from the local type, for
                        // example a manifest integer mapped to a local boolean, the cast throws
                        // and the entry is logged and skipped.
                        boolean restValueBool = (Boolean) restValue;
                        if ((manifestValueBool == null) || manifestValueBool.booleanValue() != restValueBool) {
                            sharedPreferences.edit().putBoolean(localKey, restValueBool).apply();
                            L.v("Manifest key: " + manifestKey + " with value: " + restValueBool + " saved in Shared Pref!");
                        }
                    } catch (Exception e) {
                        L.e("Error casting restriction " + manifestKey + " to boolean!");
                        L.e(e);
                    }
                    break;

                case 1: // int
                    // With -1 as the default, an absent key whose MDM value is -1 counts as
                    // unchanged and is not written; any other value for an absent key is written.
                    int defaultIntValue = -1;
                    int manifestValueInt = sharedPreferences.getInt(localKey, defaultIntValue);

                    try {
                        int restValueInt = (Integer) restValue;
                        if (manifestValueInt != restValueInt) {
                            sharedPreferences.edit().putInt(localKey, restValueInt).apply();
                            L.v("MCALL", "Manifest key: " + manifestKey + " with value: " + restValueInt + " saved in Shared Pref!");
                        }
                    } catch (Exception e) {
                        L.e("Error casting restriction " + manifestKey + " to int!");
                        L.e(e);
                    }
                    break;
                default:
                    L.e("Unsupported localKey dataType: " + dataType);
                    break;
            }
        } else {
            L.e("Could not find LocalKeyModel from manifestKey key: " + manifestKey + " using MDM restrictions! Ignored.");
        }

    }

}
