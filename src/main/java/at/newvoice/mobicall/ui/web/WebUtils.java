package at.newvoice.mobicall.ui.web;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;

import ch.newvoice.mobicall.log.L;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

public class WebUtils {

    private static final String URL_TEST_WEB_SERVICE = "/apptest.txt";
    private static RequestQueue requestQueue;

    public static void showWebServicesScreen(Context context) {
        String webMasterIp = NApplication.getApplicationSharedPreferences().getString("webServerIp", "");
        String webSupervisorIp = NApplication.getApplicationSharedPreferences().getString("webServerSecondaryIp", "");

        // First we check we have at least a master web server configured
        if (TextUtils.isEmpty(webMasterIp)) {
            // We won't be able to connect without some minimum settings
            Toast.makeText(context, context.getString(R.string.web_services_settings_error), Toast.LENGTH_SHORT).show();
            return;
        } else if (TextUtils.isEmpty(webSupervisorIp)) {
            // We warn that the secondary web server is not configured, so in case of failure there won't be a fall back
            Toast.makeText(context, context.getString(R.string.web_services_settings_second_warning), Toast.LENGTH_SHORT).show();
        }

        // Use HTTP or HTTPS?
        if (NApplication.getApplicationSharedPreferences().getBoolean("useWebHTTPS", false)) {
            webMasterIp = "https://" + webMasterIp;
            webSupervisorIp = TextUtils.isEmpty(webSupervisorIp) ? webSupervisorIp : "https://" + webSupervisorIp;
        } else {
            webMasterIp = "http://" + webMasterIp;
            webSupervisorIp = TextUtils.isEmpty(webSupervisorIp) ? webSupervisorIp : "http://" + webSupervisorIp;
        }

        runPrimaryConnectionTest(context, webMasterIp, webSupervisorIp);
    }

    /*
     * We will connect to the master web host, and if successful we will launch the WebServicesActivity.
     * If unsuccessful we will try to connect to the secondary web host if available.
     */
    private static void runPrimaryConnectionTest(Context context, String webMasterIp, String webSupervisorIp) {
        if (requestQueue == null) { // Lazy loading
            requestQueue = Volley.newRequestQueue(context);
        }

        String url = webMasterIp + URL_TEST_WEB_SERVICE;
        StringRequest stringRequest = new StringRequest(url,
            response -> {
                String clearResponse = response.replaceAll("\\s+", ""); // Remove whitespace and line breaks in case there is any
                if (clearResponse.equals("ON")) {
                    Toast.makeText(context, context.getString(R.string.web_services_settings_connected_to_master), Toast.LENGTH_SHORT).show();

                    // Launch the WebServicesActivity showing the index view
                    launchWebView(context, true, webMasterIp);
                } else { // We got a response, but it isn't the one we expected
                    Toast.makeText(context, context.getString(R.string.web_services_settings_error_master_down), Toast.LENGTH_SHORT).show();

                    // Try with the backup server
                    runSecondaryConnectionTest(context, webSupervisorIp);
                }
            },
            error -> {
                L.w("Error when checking connectivity to web master: " + error);
                Toast.makeText(context, context.getString(R.string.web_services_settings_error_master_down), Toast.LENGTH_SHORT).show();

                // Try with the backup server
                runSecondaryConnectionTest(context, webSupervisorIp);
            }
        );

        // Add the request to the RequestQueue.
        requestQueue.add(stringRequest);
    }

    /*
     * We will connect to the secondary web host, and if successful we will launch the WebServicesActivity.
     * If unsuccessful we will just show a message warning we couldn't connect to any of the web servers.
     */
    private static void runSecondaryConnectionTest(Context context, String webSupervisorIp) {
        // At this point we won't try if webSupervisor is not configured (empty)
        if (TextUtils.isEmpty(webSupervisorIp)) {
            Toast.makeText(context, context.getString(R.string.web_services_settings_second_error), Toast.LENGTH_SHORT).show();
            return;
        }

        StringRequest secondaryRequest = new StringRequest(webSupervisorIp + URL_TEST_WEB_SERVICE,
            response -> {
                String clearResponse = response.replaceAll("\\s+", ""); // Remove whitespace and line breaks in case there is any
                if (clearResponse.equals("ON")) {
                    Toast.makeText(context, context.getString(R.string.web_services_settings_connected_to_supervisor), Toast.LENGTH_SHORT).show();

                    // Launch the WebServicesActivity showing the index view
                    launchWebView(context, false, webSupervisorIp);
                } else { // We got a response, but it isn't the one we expected
                    Toast.makeText(context, context.getString(R.string.web_services_settings_error_master_supervisor_down), Toast.LENGTH_SHORT).show();
                }
            },
            error -> {
                L.w("Error when checking connectivity to web supervisor: " + error);
                Toast.makeText(context, context.getString(R.string.web_services_settings_error_master_supervisor_down), Toast.LENGTH_SHORT).show();
            }
        );
        requestQueue.add(secondaryRequest);
    }

    /*
     * Launches the WebServicesActivity showing the index view
     */
    private static void launchWebView(Context context, boolean isMaster, String webServerIp) {
        String webServerName = isMaster ? context.getString(R.string.web_server_title) : context.getString(R.string.web_server_secondary_title);

        // Read the stored auth token; without it the web session can't be authenticated
        String token = NApplication.getApplicationSharedPreferences()
                .getString("nvweb_auth_token", "");

        if (token.isEmpty()) {
            Toast.makeText(context, context.getString(R.string.web_services_no_token), Toast.LENGTH_SHORT).show();
            return;
        }

        String urlToConnect = webServerIp + "/index.php?nav=shifts_simple&embedded=1&jwt=" + token;
        
        Toast.makeText(context, context.getString(R.string.toast_connected_to_web_service, webServerName),
                Toast.LENGTH_SHORT).show();

        Intent webViewSettings = new Intent(context, WebServicesActivity.class);
        webViewSettings.putExtra("webServicesUrl", urlToConnect);
        webViewSettings.putExtra("webServicesName", webServerName);
        context.startActivity(webViewSettings);
    }
}
