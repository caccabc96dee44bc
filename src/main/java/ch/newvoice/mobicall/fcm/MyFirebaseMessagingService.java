/*
 * Receives Firebase Cloud Messaging token updates and data messages and passes their payload on to
 * the app. onNewToken stores the token in the default shared preferences under "fcm_token".
 * onMessageReceived turns the data map into JSON and calls getXMLfromJSON, which returns the
 * payload string and also sets FCM_MSG_TYPE, so it must run before the type is read. If the main
 * service is not started, the app's launch intent carries the payload and type as extras.
 * Otherwise a keepalive on an unlocked phone opens BlankActivity, and alert or status update
 * payloads go out as broadcasts.
 */
package ch.newvoice.mobicall.fcm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import at.newvoice.mobicall.BlankActivity;
import at.newvoice.mobicall.NApplication;

import ch.newvoice.mobicall.log.Log;
import ch.newvoice.mobicall.util.DeviceUtils;
import ch.newvoice.mobicall.util.Utils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();
    /**
     * Type codes that are sent as the FCM_MESSAGE_TYPE_KEY extra and compared against
     * FCM_MSG_TYPE; 0 means no usable type.
     */
    public static int FCM_NEW_ALARM_TYPE    = 1;
    public static int FCM_STATUSUPDATE_TYPE = 2;
    /**
     * Set only by getXMLfromJSON for alert and status update messages. A keepalive or unrecognised
     * payload resets it to 0.
     */
    private int FCM_MSG_TYPE;

    public MyFirebaseMessagingService() {
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        saveTokenToSharedPref(token);

        Log.i(TAG, token);
    }

    private void saveTokenToSharedPref(String token) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("fcm_token", token);
        // apply() writes the preferences asynchronously and does not block the messaging callback.
        editor.apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage message){
        if (message == null)
            return;
        // The map's JSON form is both logged and parsed by getXMLfromJSON.
        String format = new JSONObject(message.getData()).toString();
        // A message with an empty data map is not logged, launches nothing and broadcasts nothing.
        if (message.getData().size() > 0) {
            Log.i(TAG,"-----Data From Push Message (FCM)----- \n" + format);

            // This call also sets FCM_MSG_TYPE, and both branches below read that field.
            String xmlBody = getXMLfromJSON(format);

            /************************************Remote Keep Alive************************************/
            if(!NApplication.isMobiServiceStarted()){
                Log.v(TAG,"Try to Open Mobicall App because MobiService is not started, and then launch alarm!");
                //Open App
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage("at.newvoice.mobicall");
                if (launchIntent != null) {
                    // A keepalive starts the app without an action or extras. An unrecognised
                    // payload still gets extras: data {"foo":"x"} gives xmlBody "" and type 0.
                    if(!xmlBody.equals("keepalive")) {
                        launchIntent.setAction("at.newvoice.mobicall.NEW_FCM_MESSAGE");
                        launchIntent.putExtra("NEW_FCM_MESSAGE_KEY", xmlBody);
                        launchIntent.putExtra("FCM_MESSAGE_TYPE_KEY", FCM_MSG_TYPE);
                    }
                    startActivity(launchIntent);
                }
            }
            /********The App is already started, and then launch alarm!******/
            else {
                // Only a keepalive with an unlocked phone opens BlankActivity. Every other
                // case goes to the type dispatch.
                if (xmlBody.equals("keepalive") && !DeviceUtils.isPhoneLocked(getApplicationContext())) {
                    Intent intent = new Intent(getApplicationContext(), BlankActivity.class);
                    // NEW_TASK is required to start an activity from a service context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    if (FCM_MSG_TYPE == FCM_NEW_ALARM_TYPE) {
                        Utils.broadCastAction("NV3G_POPUP_OVER_FCM", new String[]{"nv3gpopup", xmlBody});
                    } else if(FCM_MSG_TYPE == FCM_STATUSUPDATE_TYPE){
                        Utils.broadCastAction("at.newvoice.mobicall.ALARM_STATUS_UPDATE_OVER_FCM",
                                new String[]{"fcmStatusUpdate", xmlBody});
                    }
                }
            }
        }
    }

    private String getXMLfromJSON(String json){
        String xmlAlert = "";
        // Reset on each call so that a type left over from an earlier message on the same service
        // instance is never reused.
        FCM_MSG_TYPE = 0;

        //convert to JSON
        JSONObject jsonRootObject = null;
        try {
            jsonRootObject = new JSONObject(json);

            /***************Get AlertTypeName*********************/
            if (jsonRootObject.has("alert")) {
                xmlAlert = jsonRootObject.getString("alert");
                FCM_MSG_TYPE = FCM_NEW_ALARM_TYPE;
            }
            /*************Keep alive Message**********************/
            else if (jsonRootObject.has("keepalive")) {
                // The value under "keepalive" is ignored. Only the presence of the key matters.
                xmlAlert = "keepalive";
            }
            /**********StatusUpdate Message*******************/
            else if (jsonRootObject.has("statusupdate")) {
                xmlAlert = jsonRootObject.getString("statusupdate");
                FCM_MSG_TYPE = FCM_STATUSUPDATE_TYPE;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return xmlAlert;
    }

}
