/*
 * Stores custom hardware button assignments as three index-aligned lists in shared preferences:
 * key codes, display names and actions. Each list is saved as one comma-separated string. The
 * constructor loads all three lists, and every change saves the lists it touched. Lookups by key
 * code use the first entry with that code.
 */
package ch.newvoice.mobicall.settings;

import android.content.SharedPreferences;

import at.newvoice.mobicall.NApplication;

import java.util.ArrayList;
import java.util.Arrays;

public class CustomButtonSettings {

    /**
     * Preference keys for the comma-joined strings; for example, key codes 24 and 25 are stored as
     * "24,25,".
     */
    private static final String BUTTON_KEYS = "nvButKeys";
    private static final String BUTTON_KEY_NAMES = "nvButKeysNames";
    private static final String BUTTON_KEY_ACTION  = "nvButKeysActions";

    private SharedPreferences mSharedPrefs = null;

    /**
     * Entry i of each list describes the same button, so every add or remove must touch all three
     * lists.
     */
    private ArrayList<Integer> mButKeys = null;
    private ArrayList<String> mButNames = null;
    private ArrayList<String> mButAction = null;

    public CustomButtonSettings() {

        mSharedPrefs = NApplication.getApplicationSharedPreferences();

        mButKeys = createIntArrayList(BUTTON_KEYS);
        mButNames = createStringArrayList(BUTTON_KEY_NAMES);
        mButAction = createStringArrayList(BUTTON_KEY_ACTION);
    }


    /**
     * Appends without checking for an existing key code, so a duplicate is stored but lookups by
     * code only find the first entry. keyName and action must not contain commas, or they load
     * back as extra entries.
     */
    public void setNewKey(int keyCode, String keyName, String action) {

        mButKeys.add(keyCode);
        mButNames.add(keyName);
        mButAction.add(action);

        saveIntList(BUTTON_KEYS, mButKeys);
        saveStringList(BUTTON_KEY_NAMES, mButNames);
        saveStringList(BUTTON_KEY_ACTION, mButAction);
    }

    public boolean isConfigured(int key) {
        return mButKeys.contains(key);
    }

    private ArrayList<Integer> createIntArrayList(String key) {
        ArrayList<Integer> list;
        String str = mSharedPrefs.getString(key, "");
        // No stored value and an empty string both give an empty list.
        if (str.isEmpty()) {
            list = new ArrayList<>();
        } else {
            // split() drops the trailing empty piece left by the saved trailing comma, so "24,25,"
            // gives ["24", "25"].
            String[] items = str.split(",");
            Integer[] ints = stringToIntArray(items);
            list = new ArrayList<>(Arrays.asList(ints));
        }
        return list;
    }

    private ArrayList<String> createStringArrayList(String key) {

        ArrayList<String> list;
        String str = mSharedPrefs.getString(key, "");
        if(str.isEmpty()){
            list = new ArrayList<>();
        }else {
            String[] items = str.split(",");
            list = new ArrayList<>(Arrays.asList(items));
        }
        return list;
    }

    private Integer[] stringToIntArray( String[] strings) {

        Integer[] ints = new Integer[strings.length];

        for(int i = 0, len = strings.length; i < len; i++){
            // A non-numeric piece throws NumberFormatException, which fails the constructor.
            ints[i] = Integer.parseInt(strings[i]);
        }
        return ints;
    }

    /**
     * Returns a new array, so callers that change it do not alter mButNames.
     */
    private String[] getStringArrayList(ArrayList<String> list){
        String[] resultsArray = new String[list.size()];
        resultsArray = list.toArray(resultsArray);
        return resultsArray;
    }

    public String[] getKeyNames(){
     return getStringArrayList(mButNames);
    }

    /**
     * Returns "NA" when the key code is not configured; otherwise returns the action of the first
     * entry with that code.
     */
    public String getActionbyKeyCode(int keyCode){
        if(mButKeys.indexOf(keyCode) < 0)
            return "NA";
        else
            return mButAction.get(mButKeys.indexOf(keyCode));
    }

    /**
     * An index outside the list throws IndexOutOfBoundsException.
     */
    public String getActionbyIndex(int index){
        return mButAction.get(index);
    }

    public void setActionbyIndex(int index, String action) {
        mButAction.set(index, action);
        saveStringList(BUTTON_KEY_ACTION, mButAction);
    }

    public String getButtonNamebyIndex(int index){
        return mButNames.get(index);
    }

    public void removeActionbyIndex(int index){
        // Because index is a primitive int, remove(int) removes by position here and not by
        // Integer value.
        mButKeys.remove(index);
        mButNames.remove(index);
        mButAction.remove(index);

        saveIntList(BUTTON_KEYS, mButKeys);
        saveStringList(BUTTON_KEY_NAMES, mButNames);
        saveStringList(BUTTON_KEY_ACTION, mButAction);

    }

    /**
     * Returns "Unknown" when the key code is not configured.
     */
    public String getButtonNamebyKeyCode(int keyCode){
        if(mButKeys.indexOf(keyCode) < 0)
            return "Unknown";
        else
            return mButNames.get(mButKeys.indexOf(keyCode));
    }

    /**
     * Appends a comma after every item, so ["a", "b"] becomes "a,b," and an empty list becomes "",
     * which reloads as an empty list.
     */
    private void saveStringList(String SettingName, ArrayList<String> list){
        StringBuilder builder = new StringBuilder();
        for(int i = 0; i < list.size(); i++) {
            builder.append(list.get(i));
            builder.append(",");
        }
        mSharedPrefs.edit().putString(SettingName, builder.toString()).apply();
    }

    /**
     * Uses the same format as saveStringList, for example [24, 25] becomes "24,25,".
     */
    private void saveIntList(String SettingName, ArrayList<Integer> list){
        StringBuilder builder = new StringBuilder();
        for(int i = 0; i < list.size(); i++) {
            builder.append(list.get(i).toString());
            builder.append(",");
        }
        mSharedPrefs.edit().putString(SettingName, builder.toString()).apply();
    }
}
