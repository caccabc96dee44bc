/*
 * Lets the user supply server settings either by scanning a QR code or through a manual settings
 * dialog, and closes itself once the bound MobiService reports a connection. onCreate flags the
 * chooser in shared preferences, builds the dialogs and the key map, binds the service and
 * registers a receiver for four actions. The receiver drives the connecting dialog and the
 * service's connect and disconnect calls. A scanned result comes back through onActivityResult, is
 * checked against a minimal schema, has its keys renamed to preference keys and is written to
 * preferences, and then the client id dialog is shown. onDestroy undoes the binding and the
 * receiver registration.
 */
package at.newvoice.mobicall;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import at.newvoice.mobicall.dialogs.ADialog;

import ch.newvoice.mobicall.log.Log;
import ch.newvoice.mobicall.settings.ClientIdDialog;
import ch.newvoice.mobicall.settings.ServerSettingsDialog;

import java.util.HashMap;

public class SettingsChooserActivity extends OrientedActivity {

    /**
     * Request code that marks the QR reader's result in onActivityResult. Both launch paths use
     * it: the click handler and the permission callback.
     */
    private final int QR_CODE_READ_REQUEST_CODE = 1211;
    private TextView mQRReaderTV;
    private TextView mManualSettingsTV;
    private ServerSettingsDialog mServerSettingsDialog;
    private ADialog mConnectingDialog;
    private ClientIdDialog mClientDialog;
    /**
     * Set in onServiceConnected and nulled in onServiceDisconnected. Binding is asynchronous, so
     * the receiver checks it for null before each service call.
     */
    private MobiService m_mobiService;
    /**
     * Guards doUnbindService, so unbindService runs only after doBindService and at most once.
     */
    private boolean m_IsBound = false;

    /**
     * Action names matched by the receiver. It is registered as not exported, so only broadcasts
     * from this app reach it.
     */
    public static final String INTENT_ACTION_TRY_TO_CONNECT = "INTENT_ACTION_TRY_TO_CONNECT";
    public static final String INTENT_ACTION_CONNECED = "INTENT_ACTION_CONNECED";
    public static final String INTENT_ACTION_NO_INTERNET_ACCESS = "INTENT_ACTION_NO_INTERNET_ACCESS";
    public static final String INTENT_ACTION_DISCONNECTED = "INTENT_ACTION_DISCONNECTED";
    public static final String QR_CODE_READ_KEY = "QR_CODE_READ_KEY";
    public static final String SHOW_CHOOSER_SETTINGS_KEY = "SHOW_CHOOSER_SETTINGS_KEY";
    /**
     * Camera permission request code, matched in onRequestPermissionsResult.
     */
    public static final int MY_CAMERA_REQUEST_CODE = 813;

    /**
     * Static map from QR JSON key names to preference keys. It is rebuilt in each onCreate by
     * addKeyHashMapKeyValues and cleared in onDestroy.
     */
    private static HashMap<String, String> mSettingsKeysHashMap;


    private BroadcastReceiver settingsChooserReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if (action != null) {
                switch (action) {

                    // Each broadcast re-arms the dialog with a timeout of 30 and the
                    // check-server-settings message. The dialog is shown only if it is not already
                    // visible, so repeated broadcasts do not open it twice. The service is then
                    // asked to connect if it is bound.
                    case INTENT_ACTION_TRY_TO_CONNECT:
                        if (mConnectingDialog != null) {
                            mConnectingDialog.setTimeout(30, R.string.please_check_server_settings);
                            if (!mConnectingDialog.isShowing()) {
                                mConnectingDialog.show();
                            }
                        }
                        if (m_mobiService != null)
                            m_mobiService.connect();
                        break;
                    // A connection exists, so the chooser has nothing left to do and closes.
                    case INTENT_ACTION_CONNECED:
                        finish();
                        break;
                    case INTENT_ACTION_DISCONNECTED:
                        mConnectingDialog.dismiss();
                        break;
                    // Closes the progress dialog and has the service disconnect, passing three
                    // true flags unchanged. A short no-internet toast follows.
                    case INTENT_ACTION_NO_INTERNET_ACCESS:
                        mConnectingDialog.dismiss();
                        if (m_mobiService != null)
                            m_mobiService.disconnectFromServer(true, true, true);
                        Toast.makeText(context, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    };

    /**
     * Back is swallowed, so this screen closes only through finish(): on a connection broadcast or
     * when the service is already connected.
     */
    @Override
    public void onBackPressed() {
        // disable back on purpose
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_chooser);

        // Flag the settings chooser to be shown
        NApplication.getApplicationSharedPreferences().edit().putBoolean(SHOW_CHOOSER_SETTINGS_KEY, true).apply();

        mQRReaderTV = (TextView) findViewById(R.id.tv_qr_code_reader);
        mManualSettingsTV = (TextView) findViewById(R.id.tv_manual_settings);
        mServerSettingsDialog = new ServerSettingsDialog(this);

        // Must run before any QR result arrives, because onActivityResult iterates the map.
        addKeyHashMapKeyValues();

        // Launch QR Reader activity
        mQRReaderTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the camera permission is missing, checkRequirements requests it and returns
                // false. The scanner is then started from onRequestPermissionsResult once the user
                // grants it.
                if (checkRequirements()) {
                    Intent qrCodeIntent = new Intent(SettingsChooserActivity.this, QRCodeReaderActivity.class);
                    startActivityForResult(qrCodeIntent, QR_CODE_READ_REQUEST_CODE);
                }
            }
        });

        // Launch ServerSettings Dialog
        mManualSettingsTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mServerSettingsDialog.showServerSettingsDialog();
            }
        });

        // Built once and reused by every receiver callback. The process type marks it as a
        // progress dialog.
        mConnectingDialog = new ADialog(this);
        mConnectingDialog.setTitle(getString(R.string.dialog_request_title));
        mConnectingDialog.setMessage(getString(R.string.service_not_wakelok_connecting));
        mConnectingDialog.setType(ADialog.Type.process);

        // Client id dialog shown after a valid QR import has been written to preferences.
        mClientDialog = ch.newvoice.mobicall.util.Utils.getClientIdDialog(this, true, null);

        // Binding completes later in onServiceConnected, which may finish this activity at once if
        // a server connection already exists.
        doBindService();

        IntentFilter filter = new IntentFilter();
        filter.addAction(INTENT_ACTION_TRY_TO_CONNECT);
        filter.addAction(INTENT_ACTION_CONNECED);
        filter.addAction(INTENT_ACTION_DISCONNECTED);
        filter.addAction(INTENT_ACTION_NO_INTERNET_ACCESS);
        // The not-exported flag keeps other apps from sending these actions. The matching
        // unregister call is in onDestroy.
        ContextCompat.registerReceiver(this, settingsChooserReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancellations and other request codes skip the import. The super call below still runs
        // for every result.
        if (resultCode == Activity.RESULT_OK && requestCode == QR_CODE_READ_REQUEST_CODE) {
            String jsonSettings = data.getStringExtra(QR_CODE_READ_KEY);
            try {
                // The inline schema only requires an object with masterIp and masterPort, so other
                // keys pass through unchecked. Exceptions from validation, renaming or writing end
                // in the catch block with the same toast.
                if (ch.newvoice.mobicall.util.Utils.validateJSONwithSchema(jsonSettings, "{\"$schema\":\"http://json-schema.org/draft-04/schema#\",\"title\":\"QR Code Settings Schema v1\",\"type\":\"object\",\"required\":[\"masterIp\",\"masterPort\"]}")) {
                    // Map the QR code keys to the preference keys
                    for (String t : mSettingsKeysHashMap.keySet()) {
                        if (jsonSettings.contains(t)) {
                            jsonSettings = jsonSettings.replace(t, mSettingsKeysHashMap.get(t));
                        }
                    }
                    // Runs after the renaming, so the values are stored under the preference keys
                    // the rest of the app reads.
                    ch.newvoice.mobicall.util.Utils.writeJSONtoAndroidPreferences(jsonSettings, NApplication.getApplicationSharedPreferences());
                    mClientDialog.showServerSettingsDialog();
                } else {
                    Toast.makeText(SettingsChooserActivity.this, R.string.qr_code_not_valid, Toast.LENGTH_SHORT).show();
                    Log.e("MCALL", "JSON from QR Code is not a valid format!");
                }
            } catch (Exception e) {
                Toast.makeText(SettingsChooserActivity.this, R.string.qr_code_not_valid, Toast.LENGTH_SHORT).show();
                Log.e("MCALL", "JSON from QR Code is not in a valid format!");
                // The trace goes both to standard error and to the app's own log output.
                e.printStackTrace();
                e.printStackTrace(Log.out);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing avoids leaving the dialog attached to a destroyed window. After that the
        // static map is cleared, the service is unbound and the receiver is unregistered.
        mConnectingDialog.dismiss();
        mSettingsKeysHashMap.clear();
        doUnbindService();

        unregisterReceiver(settingsChooserReceiver);
    }

    // Handle permission on runtime for android mashmallow | 6.x || 6+
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_CAMERA_REQUEST_CODE:
                // An empty grantResults, from a cancelled request, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent qrCodeIntent = new Intent(this, QRCodeReaderActivity.class);
                    startActivityForResult(qrCodeIntent, QR_CODE_READ_REQUEST_CODE);
                } else {
                    Toast.makeText(this, this.getResources().getString(R.string.qr_code_camera_permission), Toast.LENGTH_LONG).show();
                    onBackPressed();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Returns true only when CAMERA is already granted. Otherwise it starts the permission request
     * and returns false.
     */
    private boolean checkRequirements() {
        int permissionCamera = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);
        if (permissionCamera != PackageManager.PERMISSION_GRANTED) {
            checkAndRequestPermission(android.Manifest.permission.CAMERA, R.string.qr_code_camera_permission, MY_CAMERA_REQUEST_CODE);
            return false;
        }
        return true;
    }

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        // The binder is cast to MobiService.LocalBinder to get the service instance. If that
        // service is already connected to any server, the chooser finishes right away.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to MobiService, cast the IBinder and get the MobiService instance
            MobiService.LocalBinder binder = (MobiService.LocalBinder) service;
            m_mobiService = binder.getService();
            if (m_mobiService != null && m_mobiService.isConnectedToAnyServer()) {
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Called when the service is lost. Nulling the field makes the receiver skip its
            // service calls.
            m_mobiService = null;
        }
    };

    void doBindService() {
        // Establish a connection with the service.
        bindService(new Intent(SettingsChooserActivity.this,
                MobiService.class), mConnection, Context.BIND_AUTO_CREATE);
        // Set right after the bind request so that onDestroy's doUnbindService releases it.
        m_IsBound = true;
    }

    void doUnbindService() {
        if (m_IsBound) {
            // Detach our existing connection.
            unbindService(mConnection);
            m_IsBound = false;
        }
    }

    /**
     * Maps QR key names to preference keys, for example masterPort to ebServerPort and useTLS to
     * cbSocketTLS. Only these eight keys are renamed; any other JSON key is written as it stands.
     */
    private void addKeyHashMapKeyValues() {
        mSettingsKeysHashMap = new HashMap<>();
        mSettingsKeysHashMap.put("masterIp", "ebServerIP");
        mSettingsKeysHashMap.put("masterPort", "ebServerPort");
        mSettingsKeysHashMap.put("supervisorIp", "ebServerSlaveIP");
        mSettingsKeysHashMap.put("supervisorPort", "ebServerSlavePort");
        mSettingsKeysHashMap.put("settingsPassword", "uiSettingsPassword");
        mSettingsKeysHashMap.put("enableBrinovo", "cbEnableBrinovo");
        mSettingsKeysHashMap.put("activateLockScreen", "cbLockScreen");
        mSettingsKeysHashMap.put("useTLS", "cbSocketTLS");
    }
}
