/*
 * Static helpers for an Android client: device and network state, runtime permission checks,
 * in-app broadcasts, random IDs, picture preparation, and reading or replacing the app's
 * preferences. Many helpers read the shared preferences or the context held by NApplication, so
 * that application object must be set up before they are called. Each broadcast helper builds an
 * Intent limited to the app's own package and sends it through that shared context. Three static
 * lists hold permission names and request codes; the getters hand out the live lists, and the
 * exists-on-list checks scan them. getAllFeatures combines preference flags with live permission
 * checks into an overview list.
 */
package ch.newvoice.mobicall.util;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.adapter.DialogListAdapter;
import at.newvoice.mobicall.dialogs.ADialog;
import at.newvoice.mobicall.model.FeaturesOverviewModel;
import at.newvoice.mobicall.ui.base.OrientedActivity;
import at.newvoice.mobilib.R;

import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.settings.ClientIdDialog;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.fge.jackson.JsonLoader;
import com.github.fge.jsonschema.main.JsonSchema;
import com.github.fge.jsonschema.main.JsonSchemaFactory;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;

import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Never instantiated, because the constructor is private and every member is static; the
 * permission lists below are therefore one shared set for the whole process.
 */
@SuppressWarnings("WeakerAccess")
public class Utils {

    /**
     * Request code used for both the camera capture and the gallery pick in showMenuPhotoOptions,
     * so a result handler cannot tell the two sources apart by this code alone.
     */
    public final static int ACTIVITYRESULT_SELECT_PICTURE = 2;

    private static final String TAG = "UTILS";

    /**
     * Permission names scanned by doesPermissionExistOnList; nothing in this class adds to it, so
     * its content comes through the list returned by getPermissionsList.
     */
    private static final List<String> permissionsList = new ArrayList<>();
    /**
     * Only handed out by getPermissionsNeeded; this class never reads or changes it.
     */
    private static final List<String> permissionsNeeded = new ArrayList<>();
    /**
     * Request codes scanned by doesPermissionCodeExistOnList and filled through the list returned
     * by getPermissionsCodes.
     */
    private static final List<Integer> permissionCodes = new ArrayList<>();

    private Utils() {
    }

    /**
     * Walks every interface and each of its addresses in enumeration order, skips loopback
     * addresses, and returns the first text address of the requested family. Any exception on the
     * way, including enumeration failure, ends the search and yields the empty string.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        // Upper-casing makes IPv6 hex digits uniform; IPv4 text has no letters, so
                        // it is unchanged.
                        String sAddr = addr.getHostAddress().toUpperCase(Locale.ENGLISH);
                        // Classifies by textual form, so the IPv4 or IPv6 choice depends on the
                        // string, not on the InetAddress subclass.
                        boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
                        if (useIPv4) {
                            if (isIPv4) {
                                return sAddr;
                            }
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                // Example: "fe80::1%wlan0" becomes "FE80::1%WLAN0" after
                                // upper-casing and then "FE80::1" once the zone part is cut at the
                                // percent sign.
                                return delim < 0 ? sAddr : sAddr.substring(0, delim);
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        } // for now eat exceptions
        // Reached when no non-loopback address of the requested family exists, or after a
        // swallowed exception.
        return "";
    }


    /**
     * Formats a fixed epoch-millisecond constant in the default locale's short date and time
     * style, so the text changes only with locale and time zone, never with the running build.
     */
    public static String lastBuild() {
        DateFormat dateFormat = SimpleDateFormat.getInstance();
        Date d = new Date(1702465882913L);
        return dateFormat.format(d);
    }

    /**
     * A single-argument call resolves to this overload rather than the varargs one, so it sends a
     * bare action with no extras and no log line.
     */
    public static void broadCastAction(String BROADCAST_ALARMRECEIVED) {
        Intent intent = new Intent(BROADCAST_ALARMRECEIVED);
        // setPackage restricts delivery to receivers inside this app's package.
        intent.setPackage(NApplication.CONTEXT == null ? "sh*t" : NApplication.CONTEXT.getPackageName());
        NApplication.CONTEXT.sendBroadcast(intent);
    }

    /**
     * Adds one int extra under the caller-given key. Example: ("A", "count", 3) lets a receiver
     * read 3 with getIntExtra("count", ...). An int third argument picks this overload over the
     * String varargs one.
     */
    public static void broadCastAction(String BROADCAST_TODO_COUNT, String notificationToDoCount, int toDos) {
        Intent intent = new Intent(BROADCAST_TODO_COUNT);
        intent.setPackage(NApplication.CONTEXT == null ? "sh*t" : NApplication.CONTEXT.getPackageName());
        intent.putExtra(notificationToDoCount, toDos);
        NApplication.CONTEXT.sendBroadcast(intent);
    }

    /**
     * Has to be added first the action followed by key/value pairs.
     * Only String extras are supported.
     *
     * @param BROADCAST_String String of the Action you want to send
     * @param Extras           Key and Value of an Extra. Always Key, Value, Key, Value....
     */
    public static void broadCastAction(String BROADCAST_String, String... Extras) {
        // Extras must have an even length: each pair becomes one String extra, and an odd count
        // throws ArrayIndexOutOfBoundsException when reading the missing value. Example: ("A",
        // "k1", "v1", "k2", "v2") adds two extras and logs "Send broadcast A extra k1 = v1 extra
        // k2 = v2".
        String msg = "Send broadcast " + BROADCAST_String;
        int n = Extras.length;
        Intent intent = new Intent(BROADCAST_String);
        for (int i = 0; i < n; i += 2) {
            String key = Extras[i];
            String value = Extras[i + 1];
            intent.putExtra(key, value);
            msg += " extra " + key + " = " + value;
        }
        L.v(TAG, msg);
        intent.setPackage(NApplication.CONTEXT.getPackageName());
        NApplication.CONTEXT.sendBroadcast(intent);
    }

    /**
     * Offers "take photo" at position 0 and "select photo" at position 1. When the needed
     * permission is missing, it asks for it through the activity and closes the dialog without
     * launching anything, so the user has to choose again once permission is granted. Both
     * launches report back under ACTIVITYRESULT_SELECT_PICTURE.
     */
    public static void showMenuPhotoOptions(final OrientedActivity oc) {
        final String[] listItems = new String[]{oc.getString(R.string.menu_photo_take),
                oc.getString(R.string.menu_photo_select)};


        final ADialog dialog;
        dialog = new ADialog(oc);
        dialog.setType(ADialog.Type.list);
        dialog.setTitle(oc.getString(R.string.menu_photo));
        dialog.setMessage("");
        dialog.setIcon(at.newvoice.mobicall.R.drawable.photo);
        dialog.setAdapter(new DialogListAdapter(oc, listItems,
                new int[]{at.newvoice.mobicall.R.drawable.camera, at.newvoice.mobicall.R.drawable.photo}));
        dialog.setOnItemClickListener((parent, view, position, id) -> {
            switch (position) {
                case 0:
                    if (!Utils.appHasPermission(oc, Manifest.permission.CAMERA)) {
                        // Request code 126 goes to the activity's permission flow, which will see
                        // it in its permission result callback.
                        oc.checkAndRequestPermission(Manifest.permission.CAMERA, R.string.permission_access_camera, 126);
                        break;
                    }
                    //has Permission
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The capture app is told to write the image to this URI, so the picture is
                    // read from that location rather than from the result Intent.
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.getOutputImageFileUri(oc));
                    oc.startActivityForResult(cameraIntent, ACTIVITYRESULT_SELECT_PICTURE);

                    break;
                case 1:
                    // The gallery pick is gated on WRITE_EXTERNAL_STORAGE and request code 123.
                    if (!Utils.appHasPermission(oc, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        oc.checkAndRequestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_external_storage, 123);
                        break;
                    }
                    // Has Permission
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    // The chooser lets the user pick which gallery app handles the image pick,
                    // under the given title.
                    Intent wrapperIntent = Intent.createChooser(intent,
                            oc.getString(R.string.dialog_choose_task_comment_picture));
                    oc.startActivityForResult(wrapperIntent, ACTIVITYRESULT_SELECT_PICTURE);
            }
            // Runs after every branch, including the permission-request branches and any position
            // other than 0 or 1, so the dialog always closes on a click.
            dialog.hide();
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * PATTERN is used only for its length of 18. Positions 4 and 13 get dashes and the other 16
     * get random digits 0 to 9, giving a 4-8-4 layout such as "0381-52749106-7723". Nothing checks
     * for uniqueness, so two calls can return the same ID.
     */
    public static String createJobID() {
        String PATTERN = "####-########-####";
        final StringBuilder tmpPattern = new StringBuilder();
        final Random rnd = new Random();
        for (int i = 0; i < PATTERN.length(); i++) {
            if (i == 4 || i == 13) {
                tmpPattern.append("-");
            } else {
                final int number = rnd.nextInt(10);
                tmpPattern.append(number);
            }
        }
        return tmpPattern.toString();
    }

    /**
     * creates a string in format: nv_AAAA0000
     */
    public static String createTaskID() {
        // Produces "nv_" plus four random capital letters plus four random digits, for example
        // "nv_QKZA4710". The result is always 11 characters long, and there is no uniqueness
        // check.
        StringBuilder tmpPattern = new StringBuilder();
        String PATTERN = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        final char[] patternArray = PATTERN.toCharArray();
        final Random rnd = new Random();
        tmpPattern.append("nv_");
        for (int i = 0; i < 4; i++) {
            int pos = rnd.nextInt(patternArray.length);
            tmpPattern.append(patternArray[pos]);
        }
        for (int i = 0; i < 4; i++) {
            final int number = rnd.nextInt(10);
            tmpPattern.append(number);
        }
        return tmpPattern.toString();
    }

    /**
     * True when either the network provider or the GPS provider is on; both off gives false.
     */
    public static boolean isLocationServiceEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Check if device has enabled location
     *
     * @param context
     * @return true when enabled, false when disabled
     */
    public static boolean checkSystemLocationSettings(Context context) {
        // When both providers are off, shows a question dialog whose first button opens the system
        // location settings. It returns false at once, and the return value does not reflect the
        // user's later choice, so callers must check again after the user comes back.
        if (!isLocationServiceEnabled(context)) {
            final ADialog noLocationProviderDialog = new ADialog(context);
            noLocationProviderDialog.setTitle(context.getString(R.string.no_location_provider_title));
            noLocationProviderDialog.setMessage(context.getString(R.string.no_location_provider));
            noLocationProviderDialog.setType(ADialog.Type.question);
            noLocationProviderDialog.setIcon(R.drawable.alert_small);

            String dialog_ok = context.getResources().getString(R.string.dialog_choose_alerttype_launch_ok);
            noLocationProviderDialog.setButton(dialog_ok, v -> {
                context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                noLocationProviderDialog.dismiss();
            });

            String dialog_cancle = context.getResources().getString(R.string.dialog_choose_alerttype_launch_cancle);
            noLocationProviderDialog.setButton2(dialog_cancle, v -> noLocationProviderDialog.dismiss());
            noLocationProviderDialog.show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * @return true when call is acitve (no matter if it was an incoming or outgoing call)
     */
    public static boolean isCallActive(final Context context) {
        // Only MODE_IN_CALL counts; communication mode, ringing, and normal mode all return false.
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (manager == null) {
            L.e("AudioManager (AUDIO_SERVICE) is null!");
            return false;
        }

        return manager.getMode() == AudioManager.MODE_IN_CALL;
    }

    /**
     * Loads the picture scaled, turns it upright by reading its EXIF orientation, and overwrites
     * the same file. Bitmap.compress writes no EXIF data, so the rewritten file's pixels already
     * carry the rotation and viewers will not rotate it a second time.
     */
    public static void preparePictureForSending(String mCurrentPhotoPath) {
        int scale = 640;
        Bitmap bmp = ViewUtils.loadBitmapScaled(mCurrentPhotoPath, scale);
        if (bmp != null) {
            int origWidth = bmp.getWidth();
            int origHeight = bmp.getHeight();
            ExifInterface exif;
            try {
                // If EXIF cannot be read, the method returns and leaves the file untouched.
                exif = new ExifInterface(mCurrentPhotoPath);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            String orientString = exif
                    .getAttribute(ExifInterface.TAG_ORIENTATION);
            int orientation = orientString != null ? Integer
                    .parseInt(orientString) : ExifInterface.ORIENTATION_NORMAL;
            // Only the three pure rotation tags are handled; flip and transpose orientations get a
            // zero angle and are written back unrotated.
            int rotationAngle = 0;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotationAngle = 90;
            }
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotationAngle = 180;
            }
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotationAngle = 270;
            }
            Matrix mtx = new Matrix();
            // Rotating about the centre lets createBitmap map the result to new bounds; for 90 or
            // 270 degrees width and height swap, so 640x480 becomes 480x640.
            mtx.setRotate(rotationAngle, bmp.getWidth() / (float) 2,
                    bmp.getHeight() / (float) 2);
            Bitmap rotatedBMP = Bitmap.createBitmap(bmp, 0, 0, origWidth,
                    origHeight, mtx, true);
            FileOutputStream out;
            try {
                out = new FileOutputStream(mCurrentPhotoPath);
                // The extension check is case-insensitive, so ".PNG" stays PNG; every other
                // extension is re-encoded as JPEG. PNG ignores the quality value of 70.
                if (mCurrentPhotoPath.toLowerCase().endsWith(".png")) {
                    rotatedBMP.compress(Bitmap.CompressFormat.PNG, 70, out);
                } else {
                    rotatedBMP.compress(Bitmap.CompressFormat.JPEG, 70, out);
                }
                out.flush();
                out.close();
            } catch (IOException e) {
                L.e(e);
            }
        } else {
            L.e("MCALL", "Bitmap in preparePictureForSending is null!");
        }
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, so the user still has to place
     * the call. Returns false, and starts nothing, when no activity on the device can handle the
     * Intent.
     */
    public static boolean GSMCall(String number, Context context) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + number));
        if (doesThisActivityExist(context, intent)) {
            context.startActivity(intent);
            return true;
        } else {
            L.e("MCALL", "Intent.ACTION_DIAL doesn't exits on this Phone!");
            return false;
        }

    }

    /**
     * Unboxes in iteration order. Example: [3, 7] gives {3, 7}, and an empty list gives an empty
     * array; a null element throws while unboxing.
     */
    public static int[] getInts(ArrayList<Integer> ids) {
        int[] featureIDsAsInt = new int[ids.size()];
        Iterator<Integer> iterator = ids.iterator();
        for (int i = 0; i < featureIDsAsInt.length; i++) {
            featureIDsAsInt[i] = iterator.next();
        }
        return featureIDsAsInt;
    }

    /**
     * Maps the stored language code, or NApplication.APP_LANGUAGE when none is stored, to a flag
     * drawable. "en" maps to gb, "nb" to no, and "zh" to cn; any unknown code is logged and falls
     * back to gb.
     */
    public static int getLanguageResource() {
        SharedPreferences settings = NApplication.getApplicationSharedPreferences();
        String currentLanguage = settings.getString("language", NApplication.APP_LANGUAGE);
        switch (currentLanguage) {
            case "en":
                return at.newvoice.mobicall.R.drawable.gb;
            case "de":
                return at.newvoice.mobicall.R.drawable.de;
            case "it":
                return at.newvoice.mobicall.R.drawable.it;
            case "fr":
                return at.newvoice.mobicall.R.drawable.fr;
            case "tr":
                return at.newvoice.mobicall.R.drawable.tr;
            case "nb":
                return at.newvoice.mobicall.R.drawable.no;
            case "nl":
                return at.newvoice.mobicall.R.drawable.nl;
            case "es":
                return at.newvoice.mobicall.R.drawable.es;
            case "zh":
                return at.newvoice.mobicall.R.drawable.cn;
            default:
                L.i("CurrentLanguage " + currentLanguage + "is unknown. Fallback to gb.");
                return at.newvoice.mobicall.R.drawable.gb;
        }
    }

    /**
     * splits the menu choice Array into a hashmap
     *
     * @param items   items that should go into submenues
     * @param hashMap submenue hashmap
     * @return a bit smaller string Array
     */
    public static String[] getSubmenu(String[] items, HashMap<String, String[]> hashMap) {
        // Splits entries of the form "Key=>Choice" into a map from Key to its accumulated choices
        // and returns the distinct keys. Example: {"Call", "Fire=>F1", "Fire=>F2"} gives Call
        // mapped to null and Fire mapped to [F1, F2], and returns two keys. The caller's array is
        // changed in place, and the returned keys follow HashMap order, not input order, and
        // include keys already in the passed map. A null or empty array is returned unchanged and
        // leaves the map untouched.
        if (items != null && items.length != 0) {
            int n = items.length;
            for (int i = 0; i < n; i++) {
                if (items[i].contains("=>")) {
                    // Only the first two parts count: "A=>b=>c" adds choice "b" to key "A". "A=>"
                    // splits to ["A"] because trailing empty strings are dropped, and "=>b" gives
                    // the key "".
                    String[] s = items[i].split("=>");
                    if (s.length > 0) {
                        items[i] = s[0];
                    }
                    if (s.length == 1) {
                        hashMap.put(items[i], null);
                    }
                    if (s.length > 1) {
                        // Appends to an existing array by copying it into one that is one slot
                        // longer. The remove followed by put behaves the same as a plain put.
                        if (hashMap.get(items[i]) != null) {
                            String[] previousChoices = hashMap.get(items[i]);
                            int newLength = previousChoices.length + 1;
                            String[] newChoices = new String[newLength];
                            System.arraycopy(previousChoices, 0, newChoices, 0, previousChoices.length);
                            newChoices[newChoices.length - 1] = s[1];
                            hashMap.remove(items[i]);
                            hashMap.put(items[i], newChoices);
                        } else {
                            hashMap.put(items[i], new String[]{s[1]});
                        }
                    }
                } else {
                    // A plain item sets its key to null, which discards choices gathered earlier
                    // for that key; a later "Key=>x" then starts a new one-element array.
                    hashMap.put(items[i], null);
                }
            }
            items = new String[hashMap.size()];
            int i = 0;
            for (Map.Entry<String, String[]> entry : hashMap.entrySet()) {
                items[i] = entry.getKey();
                i++;
            }
        }
        return items;
    }

    /**
     * Feeds the file into CRC32 one byte at a time; read returns 0 to 255 or -1 at the end. A
     * missing or unreadable file raises IOException to the caller, and try-with-resources closes
     * the stream even then.
     */
    public static long checksumBufferedInputStream(String filename) throws IOException {
        CRC32 crc = new CRC32();
        try (InputStream in = new BufferedInputStream(new FileInputStream(filename))) {
            int c;
            while ((c = in.read()) != -1) {
                crc.update(c);
            }
        }
        return crc.getValue();
    }

    /**
     * Reads all Preferences into a JSON String
     *
     * @param settings Context.getSharedPreferences(NApplication.APP_SHARED_PREFS,
     *                 Context.MODE_PRIVATE).
     * @return JSON String of all ApplicationPreferences
     */
    public static String androidPreferencesToJSON(final SharedPreferences settings) {
        // Dumps every key of the given preferences, whatever its type, into one JSON object, which
        // writeJSONtoAndroidPreferences can load back.
        Map<String, ?> prefs = settings.getAll();
        JSONObject jsonObject = new JSONObject(prefs);
        return jsonObject.toString();
    }

    /**
     * Writes all values from the json String into the specified SharedPreferences file
     *
     * @param jsonPrefs JSON String of all ApplicationPreferences
     * @param settings  Context.getSharedPreferences(NApplication.APP_SHARED_PREFS,
     *                  Context.MODE_PRIVATE).
     */
    public static boolean writeJSONtoAndroidPreferences(String jsonPrefs, final SharedPreferences settings) {
        // Replaces the whole preference file with the JSON content. Malformed JSON throws at the
        // constructor before any editor exists, so the method returns false and leaves the stored
        // preferences unchanged. On success the changes are applied asynchronously.
        try {
            JSONObject jsonObject = new JSONObject(jsonPrefs);
            Iterator<String> iterator = jsonObject.keys();
            // Snapshot taken before clear() so that the type checks below still see the old value
            // types.
            Map<String, ?> current = settings.getAll();
            SharedPreferences.Editor editor = settings.edit();
            // The editor applies clear() before the puts on apply, so every key missing from the
            // JSON is removed.
            editor.clear();
            String key;
            // Only Boolean, Float, Double, Integer, Long and String values reach the editor. JSON
            // writes a whole float such as 2.0 as 2 and a small long as an int, so such a number
            // keeps the type of the value it replaces. JSON arrays, nested objects and null are
            // skipped, so those keys end up removed by the clear().
            while (iterator.hasNext()) {
                key = iterator.next();
                Object o = jsonObject.get(key);
                L.h("Writing preference from json: " + key + " -> " + o);
                if (o instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) o);
                } else if (o instanceof Float) {
                    editor.putFloat(key, (Float) o);
                } else if (o instanceof Double) {
                    // A Double is narrowed to float, so a value like 0.1 is stored as the nearest
                    // float.
                    editor.putFloat(key, ((Double) o).floatValue());
                } else if (o instanceof Integer && current.get(key) instanceof Long) {
                    editor.putLong(key, ((Integer) o).longValue());
                } else if (o instanceof Integer && current.get(key) instanceof Float) {
                    editor.putFloat(key, (Integer) o);
                } else if (o instanceof Integer) {
                    editor.putInt(key, (Integer) o);
                } else if (o instanceof Long) {
                    editor.putLong(key, (Long) o);
                } else if (o instanceof String) {
                    editor.putString(key, (String) o);
                }
            }
            editor.apply();
            return true;
        } catch (JSONException e) {
            L.e(e);
            return false;
        }
    }

    /**
     * get size name by reading the layout xml config
     */
    public static String getSizeName(Context context) {
        // The mask isolates the size bits of screenLayout; the value 4 is matched literally and
        // reported as "xlarge".
        switch (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return "large";
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return "normal";
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "small";
            case 4:
                return "xlarge";
            default:
                return "undefined";
        }
    }

    /**
     * Checks if we have access to a specific permission
     *
     * @param context
     * @param PERMISSION the permission you want to request access too
     *                   (Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, ...)
     * @return
     */
    public static boolean appHasPermission(Context context, String PERMISSION) {
        // From API 23 the overlay permission is a special access that is granted in system
        // settings, so it is checked with Settings.canDrawOverlays. Every other permission, and
        // the overlay permission on older versions, goes through checkSelfPermission.
        if (PERMISSION.equals(Manifest.permission.SYSTEM_ALERT_WINDOW) && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        } else {
            return ContextCompat.checkSelfPermission(context, PERMISSION) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * First tries the store app's market URI; if no app handles it, opens the web listing instead.
     * If that second start also fails, its ActivityNotFoundException reaches the caller.
     */
    public static void openGooglePlay(String appPackageName, Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Returns the current global Application Version of the Mobicall Client
     */
    public static String getAndroidClientVersion(final Context context) {
        // Reads versionName for this app's own package; any failure is logged and yields
        // "unknown".
        String result;
        try {
            result = context.getApplicationContext().getPackageManager()
                    .getPackageInfo(context.getApplicationContext().getPackageName(), 0).versionName;
        } catch (Exception e) {
            L.e(e);
            result = "unknown"; // kind of a fallback
        }
        return result;
    }

    /**
     * Parses the schema first and the data second; malformed text in either throws out of
     * JsonLoader. Builds a validator with the library's default settings and returns true only
     * when the report succeeds.
     */
    public static boolean validateJSONwithSchema(String jsonStr, final String schemaStr) throws Exception {
        final JsonNode json = JsonLoader.fromString(schemaStr);
        final JsonNode data = JsonLoader.fromString(jsonStr);

        final JsonSchemaFactory factory = JsonSchemaFactory.byDefault();
        JsonSchema schema = factory.getJsonSchema(json);

        return schema.validate(data).isSuccess();
    }

    /**
     * Check if Service is Enabled
     *
     * @param mContext  Context
     * @param className Class name of the accessibility service
     * @return
     */
    public static boolean isAccessibilityEnabled(Context mContext, String className) {
        // The secure setting holds the enabled services as one string, and a plain substring
        // search is used, so "a.Svc" also matches an entry for "a.SvcHelper". Returns false when
        // the setting is unset.
        String settingValue = Settings.Secure.getString(
                mContext.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        return settingValue != null && settingValue.contains(className);
    }

    /**
     * Despite the variable name, this only tells whether some listed process has a name equal to
     * the package name, whatever its importance. A secondary process such as "pkg:remote" does not
     * match, because equals is used.
     */
    public static boolean isMobicallLaunched(Context context) {
        boolean isInForeground = false;

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
            for (int i = 0; i < runningProcesses.size(); i++) {
                if (runningProcesses.get(i).processName.equals(context.getPackageName())) {
                    isInForeground = true;
                    break;
                }
            }
        }
        return isInForeground;
    }

    public static boolean areSpecialHBAFeaturesEnabled() {
        return NApplication.getApplicationSharedPreferences().getBoolean("EnableSpecialFeatures", false);
    }

    public static String getCurrentPersonName() {
        return NApplication.getApplicationSharedPreferences().getString("ACCOUNT_NAME_KEY", "");
    }

    public static boolean isVSNDevice(String deviceName, String deviceAddress) {
        // deviceAddress is only checked for null. The name must contain one of three fixed
        // fragments, and the match is case-sensitive.
        return deviceName != null && deviceAddress != null && (deviceName.contains("V.ALRT") || deviceName.contains("V-Alert") || deviceName.contains("Valert"));
    }

    public static boolean doesThisActivityExist(Context context, Intent intent) {
        // resolveActivityInfo returns null when no installed activity can handle the Intent.
        return intent.resolveActivityInfo(context.getPackageManager(), 0) != null;
    }

    public static boolean isChargingDetectionEnabled() {
        return NApplication.getApplicationSharedPreferences().getBoolean("detectCharging", false);
    }

    public static int getDeleteAlarmsAfterXHours() {
        // The default of 0 means the feature is off; getAllFeatures treats only values above 0 as
        // enabled.
        return NApplication.getApplicationSharedPreferences().getInt("deleteAlertsAfterXHours", 0);
    }

    public static int getMaxNumOfAlertsInList() {
        // Falls back to 500 when nothing is stored.
        return NApplication.getApplicationSharedPreferences().getInt("maxNumOfAlertsInList", 500);
    }

    public static boolean isWiFiDisablingAllowed(){
        return NApplication.getApplicationSharedPreferences().getBoolean("allowWiFiDisabling", false);
    }

    public static boolean isMobileDataEnabled(Context context) {
        // Counts as enabled only when the SIM is READY and the global "mobile_data" setting is 1.
        // A missing setting defaults to 1, so a ready SIM with no stored value counts as enabled,
        // and any other SIM state gives false.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager == null) return false;
        boolean isMobileDataEnabled = false; // Assume disabled
        if( telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY ) {
            isMobileDataEnabled = Settings.Global.getInt(context.getContentResolver(), "mobile_data", 1) == 1;
        }
        return isMobileDataEnabled;
    }

    public static void setWiFiEnabled(NApplication application, boolean enabled){
        // The return value of setWifiEnabled is not checked, so callers get no signal whether the
        // change took effect.
        WifiManager mWifiManager = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
        if(mWifiManager != null){
            mWifiManager.setWifiEnabled(enabled);
        }else{
            L.e("MCALL", "WiFi state could not be changed because WifiManager was null while trying to: " + enabled);
        }
    }

    public static boolean isWiFiEnabled(){
        // Only WIFI_STATE_ENABLED counts; the enabling, disabling, and unknown states give false.
        WifiManager mWifiManager = (WifiManager) NApplication.CONTEXT.getSystemService(Context.WIFI_SERVICE);
        return mWifiManager != null && mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
    }

    /**
     * Returns the live list rather than a copy, so the caller's additions are what
     * doesPermissionExistOnList later sees.
     */
    public static List<String> getPermissionsList() {
        return permissionsList;
    }

    public static List<String> getPermissionsNeeded() {
        return permissionsNeeded;
    }

    /**
     * Returns the live list, which doesPermissionCodeExistOnList scans.
     */
    public static List<Integer> getPermissionsCodes() {
        return permissionCodes;
    }

    /**
     * Checks if permission exists on our List.
     * This does NOT mean, if it is granted or not.
     *
     * @param permission
     * @return
     */
    public static boolean doesPermissionExistOnList(String permission) {
        // Compares with equals, so true means only that the name is on the list, not that the
        // permission is granted.
        boolean exists = false;

        for (String p : permissionsList) {
            if (p.equals(permission)) {
                exists = true;
                break;
            }
        }

        return exists;
    }

    public static boolean doesPermissionCodeExistOnList(final int requestCode) {
        boolean exists = false;

        for (int i = 0; i < permissionCodes.size(); i++) {
            // Integer == int unboxes the element, so this compares values, not object identity.
            // The loop keeps scanning after a match, which does not change the result.
            if (permissionCodes.get(i) == requestCode) {
                exists = true;
            }
        }
        return exists;
    }

    public static String getRemoteConfigChecksum() {
        // Returns the empty string when no checksum was ever stored.
        return NApplication.getApplicationSharedPreferences().getString("checksum", "");
    }

    public static void setRemoteConfigChecksum(final String checksum) {
        // A null checksum is ignored and keeps the previous value; an empty string is stored as
        // given.
        if (checksum == null) {
            return;
        }
        NApplication.getApplicationSharedPreferences().edit().putString("checksum", checksum).apply();
    }

    /**
     * Builds the overview in a fixed order. Each entry takes a title, an enabled flag, and
     * permission rows whose granted state is checked at the time of the call, so the list is a
     * snapshot that must be rebuilt to reflect later changes. The first two features are always
     * marked enabled.
     */
    public static ArrayList<FeaturesOverviewModel> getAllFeatures(Context context) {
        ArrayList<FeaturesOverviewModel> features = new ArrayList<>();
        SharedPreferences settings = NApplication.getApplicationSharedPreferences();

        // receive alarm & tasks
        FeaturesOverviewModel featureReceiveAlarmTask = new FeaturesOverviewModel(context.getString(R.string.feature_receive_alarm_task), true);
        // "DO_NOT_DISTURB" is a plain key, not a manifest permission, and its state comes from
        // isDoNotDisturbGranted.
        featureReceiveAlarmTask.addPermissionNeeded("DO_NOT_DISTURB", context.getString(R.string.permission_do_not_disturb), Utils.isDoNotDisturbGranted(context));
        featureReceiveAlarmTask.addPermissionNeeded(Manifest.permission.SYSTEM_ALERT_WINDOW, context.getString(R.string.permission_overlay), Utils.appHasPermission(context, Manifest.permission.SYSTEM_ALERT_WINDOW));
        features.add(featureReceiveAlarmTask);

        // launch alarm & tasks
        FeaturesOverviewModel featureLaunchAlarmTaskTAE = new FeaturesOverviewModel(context.getString(R.string.feature_launch_alarm_task_tae), true);
        featureLaunchAlarmTaskTAE.addPermissionNeeded(Manifest.permission.ACCESS_FINE_LOCATION, context.getString(R.string.permission_fine_location), Utils.appHasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION));
        featureLaunchAlarmTaskTAE.addPermissionNeeded(Manifest.permission.CAMERA, context.getString(R.string.permission_camera), Utils.appHasPermission(context, Manifest.permission.CAMERA));
        features.add(featureLaunchAlarmTaskTAE);

        // send location to server
        FeaturesOverviewModel featureSendLocation = new FeaturesOverviewModel(context.getString(R.string.settings_sendloc), settings.getBoolean("cbSendPosition", false));
        featureSendLocation.addPermissionNeeded(Manifest.permission.ACCESS_FINE_LOCATION, context.getString(R.string.permission_fine_location), Utils.appHasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION));
        features.add(featureSendLocation);

        // use nfc
        FeaturesOverviewModel featureUseNFC = new FeaturesOverviewModel(context.getString(R.string.feature_use_nfc), settings.getBoolean("cbEnableNFC", false));
        // The NFC row's granted flag comes from NfcUtils.isNfcEnabled, not from a permission
        // check.
        featureUseNFC.addPermissionNeeded(Manifest.permission.NFC, context.getString(R.string.feature_nfc), NfcUtils.isNfcEnabled(context));
        features.add(featureUseNFC);

        // max alerts
        String maxAlertsString = context.getString(R.string.feature_max_alerts) + " ";
        boolean maxAlertsEnabled = false;
        // Example: a stored 500 gives the label followed by " 500" and enabled; 0 leaves the label
        // with only a trailing space and marks it disabled.
        if (getMaxNumOfAlertsInList() > 0) {
            maxAlertsEnabled = true;
            maxAlertsString += getMaxNumOfAlertsInList();
        }
        FeaturesOverviewModel featureMaxAlerts = new FeaturesOverviewModel(maxAlertsString, maxAlertsEnabled);
        features.add(featureMaxAlerts);

        //HBA
        FeaturesOverviewModel featureWiFiMobileDataSwitch = new FeaturesOverviewModel(context.getString(R.string.feature_wifi_mobile_data_switch), isWiFiDisablingAllowed());
        features.add(featureWiFiMobileDataSwitch);

        //HBA
        FeaturesOverviewModel featureAdvanced = new FeaturesOverviewModel(context.getString(R.string.feature_advanced_task), Utils.areSpecialHBAFeaturesEnabled());
        features.add(featureAdvanced);

        //Detect charging
        FeaturesOverviewModel featureChargingDetection = new FeaturesOverviewModel(context.getString(R.string.feature_detect_charging), Utils.isChargingDetectionEnabled());
        features.add(featureChargingDetection);

        //Delete alarms
        String deleteAlarmsString = context.getString(R.string.feature_delete_alarms) + " ";
        boolean deleteAlarmsEnabled = false;
        if (Utils.getDeleteAlarmsAfterXHours() > 0) {
            deleteAlarmsEnabled = true;
            // Example: 24 hours fills the feature_after_x_hours format with the text "24" and
            // appends it after the label.
            deleteAlarmsString += String.format(context.getString(R.string.feature_after_x_hours), "" + Utils.getDeleteAlarmsAfterXHours());
        }
        FeaturesOverviewModel featureDeleteAlarms = new FeaturesOverviewModel(deleteAlarmsString, deleteAlarmsEnabled);
        features.add(featureDeleteAlarms);

        //SIP
        FeaturesOverviewModel featureUseSIP = new FeaturesOverviewModel(context.getString(R.string.settings_use_sip_title), settings.getBoolean("useSIP", false));
        featureUseSIP.addPermissionNeeded(Manifest.permission.CAMERA, context.getString(R.string.permission_camera), Utils.appHasPermission(context, Manifest.permission.CAMERA));
        featureUseSIP.addPermissionNeeded(Manifest.permission.SYSTEM_ALERT_WINDOW, context.getString(R.string.permission_overlay), Utils.appHasPermission(context, Manifest.permission.SYSTEM_ALERT_WINDOW));
        features.add(featureUseSIP);

        //v alrt
        FeaturesOverviewModel featureVAlrt = new FeaturesOverviewModel(context.getString(R.string.feature_v_alrt_btn), settings.getBoolean("cbEnableBleButtonService", false));
        featureVAlrt.addPermissionNeeded(Manifest.permission.ACCESS_FINE_LOCATION, context.getString(R.string.permission_fine_location), Utils.appHasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION));
        // The Bluetooth rows report BluetoothUtils.isBluetoothEnabled rather than whether the
        // BLUETOOTH permission is granted.
        featureVAlrt.addPermissionNeeded(Manifest.permission.BLUETOOTH, context.getString(R.string.feature_bluetooth), BluetoothUtils.isBluetoothEnabled());
        features.add(featureVAlrt);

        //blutrak
        FeaturesOverviewModel featureBlutrak = new FeaturesOverviewModel(context.getString(R.string.use_blutrak), settings.getBoolean("useBlutrakButton", false));
        featureBlutrak.addPermissionNeeded(Manifest.permission.BLUETOOTH, context.getString(R.string.feature_bluetooth), BluetoothUtils.isBluetoothEnabled());
        features.add(featureBlutrak);

        //flic
        FeaturesOverviewModel featureFlic = new FeaturesOverviewModel(context.getString(R.string.use_flic), settings.getBoolean("useFlicButton", false));
        featureFlic.addPermissionNeeded(Manifest.permission.BLUETOOTH, context.getString(R.string.feature_bluetooth), BluetoothUtils.isBluetoothEnabled());
        features.add(featureFlic);

        //use volume buttons
        FeaturesOverviewModel featureUseVolumeButtons = new FeaturesOverviewModel(context.getString(R.string.use_volume_buttons), settings.getBoolean("useVolumeButtons", false));
        features.add(featureUseVolumeButtons);

        //lock screen
        FeaturesOverviewModel featureLockScreen = new FeaturesOverviewModel(context.getString(R.string.settings_lock_screen), settings.getBoolean("cbLockScreen", false));
        features.add(featureLockScreen);
        //shake
        FeaturesOverviewModel featureShake = new FeaturesOverviewModel(context.getString(R.string.settings_enable_shake), settings.getBoolean("cbEnableShake", false));
        features.add(featureShake);

        //brinovo
        FeaturesOverviewModel featureBrinovo = new FeaturesOverviewModel(context.getString(R.string.feature_brinovo), settings.getBoolean("cbEnableBrinovo", false));
        featureBrinovo.addPermissionNeeded(Manifest.permission.ACCESS_FINE_LOCATION, context.getString(R.string.permission_fine_location), Utils.appHasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION));
        featureBrinovo.addPermissionNeeded(Manifest.permission.BLUETOOTH, context.getString(R.string.feature_bluetooth), BluetoothUtils.isBluetoothEnabled());
        features.add(featureBrinovo);

        //yiBeacons
        FeaturesOverviewModel featureYiBeacons = new FeaturesOverviewModel(context.getString(R.string.feature_beacon), settings.getBoolean("cbEnableNativeBeaconLocation", false));
        featureYiBeacons.addPermissionNeeded(Manifest.permission.ACCESS_FINE_LOCATION, context.getString(R.string.permission_fine_location), Utils.appHasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION));
        featureYiBeacons.addPermissionNeeded(Manifest.permission.BLUETOOTH, context.getString(R.string.feature_bluetooth), BluetoothUtils.isBluetoothEnabled());
        features.add(featureYiBeacons);

        //man down
        FeaturesOverviewModel featureMandown = new FeaturesOverviewModel(context.getString(R.string.settings_chapter_mandown), settings.getBoolean("useManDown", false));
        features.add(featureMandown);

        //NVX
        FeaturesOverviewModel featureNVX = new FeaturesOverviewModel(context.getString(R.string.use_nvx), settings.getBoolean("useNVX", false));
        features.add(featureNVX);

        //battery supervision
        FeaturesOverviewModel featureBatterySupervision = new FeaturesOverviewModel(context.getString(R.string.battery_supervision), settings.getBoolean("batterySupervision", false));
        features.add(featureBatterySupervision);

        return features;
    }

    public static boolean isDoNotDisturbGranted(Context context) {
        // Below API 23 there is no policy-access setting, so access is treated as granted; a null
        // NotificationManager gives false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            return notificationManager != null && notificationManager.isNotificationPolicyAccessGranted();
        }
    }

    public static ClientIdDialog getClientIdDialog(final Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        return new ClientIdDialog(context, cancelable, cancelListener);
    }

    /**
     *  If the result indicates a network failure or timeout and disabling WiFi is allowed,
     *  requests a switch from WiFi to mobile data.
     *
     * @param punctualAlertResult result or exception string of a sent alert
     */
    public static void checkAndSwitchToWifiMobileData(String punctualAlertResult){
        // A null result is ignored. The substring checks are case-sensitive, and "connect timed
        // out" is listed separately because it does not contain "timeout".
        if(punctualAlertResult == null) return;

        if((punctualAlertResult.contains("Network is unreachable") || punctualAlertResult.contains("connect timed out")||punctualAlertResult.contains("timeout"))){
            if(Utils.isWiFiDisablingAllowed()) {
                // The switch request is broadcast only when mobile data looks usable; otherwise
                // nothing is sent and nothing is logged.
                if (Utils.isMobileDataEnabled(NApplication.CONTEXT)) {
                    // The action name is a plain string, and setPackage keeps the broadcast inside
                    // this app.
                    Intent intent = new Intent("ACTION_CHANGE_WIFI_STATE");
                    intent.setPackage(NApplication.CONTEXT.getPackageName());
                    NApplication.CONTEXT.sendBroadcast(intent);
                }
            }else{
                L.i("MCALL", "Disabling WiFi and than use Mobile Data was not allowed. Not enabled on Server Settings");
            }
        }
    }

    public static int getSendFvdBeaconInfoAfterXHours(){
        // Stored as text with a default of "2" and parsed on each call, so "6" gives 6, while
        // non-numeric text throws NumberFormatException.
        String strInt = NApplication.getApplicationSharedPreferences().getString("sendFvdBeaconInfoAfterXHours", "2");
        if(strInt != null){
            return Integer.parseInt(strInt);
        }
        return 2;
    }

    public static boolean isPullCordEnabled(){
        return NApplication.getApplicationSharedPreferences().getBoolean("usePullCord", false);
    }

    public static String getPrefString(SharedPreferences sharedPreferences, String prefKey, String defValue){
        return sharedPreferences.getString(prefKey, defValue);
    }

    public static boolean isBluetoothConnectPermissionGranted(Context context){
        // BLUETOOTH_CONNECT is a runtime permission only from API 31; on earlier versions it is
        // treated as granted.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S){
            return true;
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

}
