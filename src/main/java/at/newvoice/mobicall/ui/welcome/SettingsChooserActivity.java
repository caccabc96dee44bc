/*
 * First-run screen where the user supplies server settings by QR code or by a manual dialog, and
 * cannot leave with back until connected. It binds to MobiService and listens for this app's
 * connection broadcasts: a connect request shows a 30-second connecting dialog and asks the
 * service to connect, a connection hands off to WelcomeController, and disconnect or no-internet
 * dismisses the dialog. Scanned QR text is checked against a JSON schema, its keys renamed to
 * preference names, written to the preferences, and then the client ID dialog is shown. Returning
 * to the screen also stops any multicast configuration listening.
 */
package at.newvoice.mobicall.ui.welcome;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import at.newvoice.mobicall.MobiService;
import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.dialogs.ADialog;
import at.newvoice.mobicall.dialogs.ADialog.Type;
import at.newvoice.mobicall.ui.QRCodeReaderActivity;
import at.newvoice.mobicall.ui.base.OrientedActivity;

import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.settings.ClientIdDialog;
import ch.newvoice.mobicall.settings.ServerSettingsDialog;
import ch.newvoice.mobicall.util.Utils;

import java.util.HashMap;

public class SettingsChooserActivity extends OrientedActivity {

    /**
     * Preference flag that onCreate sets to true each time this screen is created.
     */
    public static final String SHOW_CHOOSER_SETTINGS_KEY = "SHOW_CHOOSER_SETTINGS_KEY";
    public static final String QR_CODE_READ_KEY = "QR_CODE_READ_KEY";
    /**
     * Passed when asking for the camera permission and matched in onRequestPermissionsResult.
     */
    public static final int MY_CAMERA_REQUEST_CODE = 813;
    public static final String INTENT_ACTION_TRY_TO_CONNECT = "INTENT_ACTION_TRY_TO_CONNECT";
    public static final String INTENT_ACTION_DISCONNECTED = "INTENT_ACTION_DISCONNECTED";
    /**
     * The value differs in spelling from the constant's name, so senders must use this constant
     * rather than retyping the action text.
     */
    public static final String INTENT_ACTION_CONNECTED = "INTENT_ACTION_CONNECED";
    public static final String INTENT_ACTION_NO_INTERNET_ACCESS = "INTENT_ACTION_NO_INTERNET_ACCESS";
    /**
     * Maps QR JSON keys to the preference keys the JSON writer stores under.
     */
    private static final HashMap<String, String> sSettingsKeysHashMap = new HashMap<>();

    private ServerSettingsDialog mServerSettingsDialog;
    private final int QR_CODE_READ_REQUEST_CODE = 1211;
    private ClientIdDialog mClientDialog;
    private ADialog mConnectingDialog;
    private MobiService m_mobiService;
    private boolean m_IsBound = false;

    static {//hashmap for the settings so they work with the json file parser
        sSettingsKeysHashMap.put("masterIp", "ebServerIP");
        sSettingsKeysHashMap.put("masterPort", "ebServerPort");
        sSettingsKeysHashMap.put("supervisorIp", "ebServerSlaveIP");
        sSettingsKeysHashMap.put("supervisorPort", "ebServerSlavePort");
        sSettingsKeysHashMap.put("settingsPassword", "uiSettingsPassword");
        sSettingsKeysHashMap.put("enableBrinovo","cbEnableBrinovo");
        sSettingsKeysHashMap.put("activateLockScreen", "cbLockScreen");
        sSettingsKeysHashMap.put("useTLS", "cbSocketTLS");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_chooser);
        NApplication.getApplicationSharedPreferences().edit().putBoolean(SHOW_CHOOSER_SETTINGS_KEY, true).apply();

        TextView qrcode = findViewById(R.id.tv_qr_code_reader);
        TextView manual = findViewById(R.id.tv_manual_settings);

        mServerSettingsDialog = new ServerSettingsDialog(this);

        // The scanner starts at once only if the camera permission is held; otherwise
        // checkRequirements asks for it and the scanner is started from onRequestPermissionsResult
        // when granted.
        qrcode.setOnClickListener(view -> {
            if (checkRequirements()) {
                Intent qr = new Intent(this, QRCodeReaderActivity.class);
                startActivityForResult(qr, QR_CODE_READ_REQUEST_CODE);
            }
        });

        manual.setOnClickListener(view -> mServerSettingsDialog.showServerSettingsDialog());

        mConnectingDialog = new ADialog(this);
        mConnectingDialog.setTitle(getString(R.string.dialog_request_title));
        mConnectingDialog.setMessage(getString(R.string.service_not_wakelok_connecting));
        mConnectingDialog.setType(Type.process);

        // Built once here and shown only after a QR import has been written.
        mClientDialog = Utils.getClientIdDialog(SettingsChooserActivity.this, true, null);

        //receiver in order to change the screen when the connection is done
        doBindMobiService();
        // The receiver is registered not exported, so broadcasts from other apps don't reach it;
        // it stays registered until onDestroy, not just while resumed.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(INTENT_ACTION_TRY_TO_CONNECT);
        intentFilter.addAction(INTENT_ACTION_CONNECTED);
        intentFilter.addAction(INTENT_ACTION_DISCONNECTED);
        intentFilter.addAction(INTENT_ACTION_NO_INTERNET_ACCESS);
        ContextCompat.registerReceiver(this, settingsChooserReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time the screen comes to the front, so a choice of settings here ends
        // multicast configuration listening.
        WelcomeConfigMultiCastListener.stopListening();
    }


    /**
     * Left empty so the back key does nothing.
     */
    @Override
    public void onBackPressed() {
        // We don't allow you to leave this view without connecting
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        // Only a successful scan result is handled; data is expected to carry the scanned text.
        if (resultCode == RESULT_OK && requestCode == QR_CODE_READ_REQUEST_CODE) {
            String scannedSettings = data.getStringExtra(QR_CODE_READ_KEY);
            try {
                // The schema only demands a JSON object with masterIp and masterPort; any other
                // keys pass.
                String schemaRules = "{\"$schema\":\"http://json-schema.org/draft-04/schema#\",\"title\":\"QR Code Settings Schema v1\",\"type\":\"object\",\"required\":[\"masterIp\",\"masterPort\"]}";
                if (Utils.validateJSONwithSchema(scannedSettings, schemaRules)) {

                    // Renaming is a text replacement over the whole JSON string, so every
                    // occurrence is changed, values included: {"masterIp":"h","masterPort":"5"}
                    // becomes {"ebServerIP":"h","ebServerPort":"5"}.
                    for (String rSetting : sSettingsKeysHashMap.keySet()) {
                        if (scannedSettings.contains(rSetting)) {
                            scannedSettings = scannedSettings.replace(rSetting, sSettingsKeysHashMap.get(rSetting));
                        }
                    }
                    //ready settings written to app
                    Utils.writeJSONtoAndroidPreferences(scannedSettings, NApplication.getApplicationSharedPreferences());
                    //show dialog so client can enter his id
                    mClientDialog.showServerSettingsDialog();
                } else {
                    Toast.makeText(this, R.string.qr_code_not_valid, Toast.LENGTH_SHORT).show();
                    L.e("MCALL", "JSON from QR Code is not a valid format!");
                }
            } catch (Exception e) {
                // Any failure, such as unparsable JSON or missing data, gives the same message as
                // a schema mismatch.
                Toast.makeText(this, R.string.qr_code_not_valid, Toast.LENGTH_SHORT).show();
                L.e("MCALL", "JSON from QR Code is not in a valid format!");
                L.e(e);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleanup mirrors onCreate: dismiss the dialog, unbind the service and unregister the
        // receiver registered there.
        mConnectingDialog.dismiss();
        doUnbindMobiService();
        unregisterReceiver(settingsChooserReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) { //check which permission asked
            case MY_CAMERA_REQUEST_CODE:
                // An empty result array, which arrives when the request is interrupted, is treated
                // as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { //check if permission has been granted
                    Intent qr = new Intent(this, QRCodeReaderActivity.class);
                    startActivityForResult(qr, QR_CODE_READ_REQUEST_CODE);
                } else {
                    Toast.makeText(this, getResources().getString(R.string.qr_code_camera_permission), Toast.LENGTH_LONG).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private boolean checkRequirements() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            checkAndRequestPermission(Manifest.permission.CAMERA, R.string.qr_code_camera_permission, MY_CAMERA_REQUEST_CODE);
            return false;
        }
        return true;
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // If the service is already connected when binding finishes, the screen is skipped
            // without waiting for a connected broadcast.
            m_mobiService = ((MobiService.LocalBinder) service).getService();
            if (m_mobiService != null && m_mobiService.isConnectedToAnyServer()) {
                WelcomeController.continueFromSettingsChooserActivity(SettingsChooserActivity.this);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been unexpectedly disconnected -- that is,
            // its process crashed.
            m_mobiService = null;
        }
    };

    void doBindMobiService() {
        bindService(new Intent(this, MobiService.class), mConnection, BIND_AUTO_CREATE);
        // The flag lets doUnbindMobiService skip unbindService when no bind was made.
        m_IsBound = true;
    }

    void doUnbindMobiService() {
        if(!m_IsBound) {
            return;
        }
        unbindService(mConnection);
        m_IsBound = false;
    }

    private final BroadcastReceiver settingsChooserReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action != null) {
                switch (action) {
                    case INTENT_ACTION_TRY_TO_CONNECT:
                        if(mConnectingDialog != null) {
                            // Each connect request restarts the 30-second timeout with the
                            // check-settings message; the dialog is shown only if it is not
                            // already up.
                            mConnectingDialog.setTimeout(30L, R.string.please_check_server_settings);
                            if (!mConnectingDialog.isShowing()) {
                                mConnectingDialog.show();
                            }
                        }
                        // Before the service is bound, only the dialog appears and no connection
                        // attempt is made.
                        if(m_mobiService != null) {
                            m_mobiService.connect(); //try to connect again to the server with the new parameters
                        }
                        break;
                    case INTENT_ACTION_CONNECTED:
                        WelcomeController.continueFromSettingsChooserActivity(SettingsChooserActivity.this);
                        break;
                    case INTENT_ACTION_DISCONNECTED:
                        mConnectingDialog.dismiss();
                        break;
                    case INTENT_ACTION_NO_INTERNET_ACCESS:
                        mConnectingDialog.dismiss();
                        if (m_mobiService != null) {
                            // Drops the server connection once the no-internet broadcast arrives.
                            m_mobiService.disconnectFromServer(true,true,true);
                        }
                        Toast.makeText(context, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    };
}
