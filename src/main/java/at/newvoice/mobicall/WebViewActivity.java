/*
 * Full-screen activity that shows either a local picture or a remote URL in one WebView, depending
 * on which intent extra is present. A URL load can show a waiting dialog whose timeout closes the
 * activity if the page does not finish in time. A double tap on the WebView opens a second dialog
 * that waits for a site survey reply. While the activity is resumed, a broadcast receiver takes
 * that reply, sends the survey through the MobiService and shows its results. An orientation
 * passed in the extras is reapplied on each resume.
 */
package at.newvoice.mobicall;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import at.newvoice.mobicall.dialogs.ADialog;

import ch.newvoice.mobicall.beacon.SiteSurveyResult;
import ch.newvoice.mobicall.log.Log;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.balysv.materialmenu.MaterialMenuView;

@SuppressLint("SetJavaScriptEnabled")
public class WebViewActivity extends OrientedActivity {

    public static final String NV_BROWSER_URL = "NV_BROWSER_URL";
    public static final String NV_BROWSER_FULL_SCREEN = "NV_BROWSER_FULL_SCREEN";
    public static final String DISPLAY_PIC = "PICTURE_DISPLAY";

    public static final String NV_BROWSER_URL_LOAD_MESSAGE = "NV_BROWSER_URL_LOAD_MESSAGE";
    public static final String NV_BROWSER_URL_LOAD_TITLE = "NV_BROWSER_URL_LOAD_TITLE";

    public static final String NV_LOAD_TIMEOUT = "NV_LOAD_TIMEOUT";
    /**
     * Used when the caller passes no NV_LOAD_TIMEOUT; handed to ADialog.setTimeout in the same
     * unit as the double-tap wait of 15.
     */
    private static final int   NV_LOAD_TIMEOUT_DEFAULT = 30;

    public static final String NV_ACTIVITY_ORIENTATION = "NV_ACTIVITY_ORIENTATION";
    public static final String NV_SITE_SURVEY_ID = "NV_SITE_SURVEY_ID";
    public static final String NV_SITE_SURVEY_RECEIVED = "NV_SITE_SURVEY_RECEIVED";

    private static final String TAG = "WebViewActivity";

    private WebView mWebView;
    private int mOrientation;

    /**
     * Created in createNVXGestures and shown on double tap; the site survey receiver updates and
     * dismisses it when a reply arrives.
     */
    private ADialog mWaitingOperation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pic_zoom);

        mWebView = (WebView) findViewById(R.id.photo_view_zoom);
        // Installing the listener also creates mWaitingOperation, so the dialog exists before
        // onResume registers the receiver that uses it.
        mWebView.setOnTouchListener(createNVXGestures());

        Bundle extras = getIntent().getExtras();
        // -1 means no orientation was requested; onResume applies the value only when it is zero
        // or more.
        mOrientation = extras.getInt(NV_ACTIVITY_ORIENTATION, -1);

        boolean fullscreen = extras.getBoolean(NV_BROWSER_FULL_SCREEN, false);

        // Full screen hides the footer include entirely; otherwise the header back button is shown
        // as an X that closes the activity.
        if (fullscreen) {
            findViewById(R.id.footer_inc).setVisibility(View.GONE);
        }
        else {
            MaterialMenuView homeBtn = (MaterialMenuView) findViewById(R.id.btn_head_back);
            homeBtn.setIconState(MaterialMenuDrawable.IconState.X);
            homeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        // A picture path takes precedence over a URL when both extras are given; with neither,
        // nothing is loaded.
        if (extras.getString(DISPLAY_PIC) != null) {
            mWebView.getSettings().setAllowFileAccess(true);
            mWebView.getSettings().setBuiltInZoomControls(true);
            String fileUri = "file://" + extras.getString(DISPLAY_PIC) + "?" + System.currentTimeMillis();
            String image_path="<html><head></head><body><img src=\"" + fileUri + "\"></body></html>";
            mWebView.loadDataWithBaseURL("",image_path, "text/html", "utf-8", "");
        }
        else if (extras.getString(NV_BROWSER_URL) != null) {
            int timeout = extras.getInt(NV_LOAD_TIMEOUT, NV_LOAD_TIMEOUT_DEFAULT);
            mWebView.getSettings().setJavaScriptEnabled(true);
            loadURL(extras.getString(NV_BROWSER_URL), extras.getString(NV_BROWSER_URL_LOAD_TITLE), extras.getString(NV_BROWSER_URL_LOAD_MESSAGE), timeout);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private void loadURL(final String url, final String title, final String message, final int loadingTimeout) {
        Log.d(TAG, "Load URL: " + url);
        final ADialog loadingURL = new ADialog(this);
        // The waiting dialog appears only when both title and message are given; without them the
        // page loads with no dialog and no timeout.
        if (title != null && message != null) {
            loadingURL.setTitle(title);
            loadingURL.setMessage(message);
            loadingURL.setType(ADialog.Type.process);
            // If the timeout runs out before the page finishes, the user sees a toast and the
            // activity closes.
            loadingURL.setTimeout(loadingTimeout, new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(WebViewActivity.this, R.string.could_not_load_nvx, Toast.LENGTH_LONG).show();
                    finish();
                }
            });
            loadingURL.show();
        }

        mWebView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                Log.i(TAG, "Finished loading URL: " +url);
                // Cancelling the timeout before dismissing means a page that finishes in time
                // never triggers the toast and finish.
                loadingURL.cancelTimeout();
                if (loadingURL.isShowing()) {
                    loadingURL.dismiss();
                }
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView. loadUrl(url);
    }



    @Override
    public void onResume() {
        super.onResume();
        if (mOrientation >= 0) {
            setRequestedOrientation(mOrientation);
        }
        // Registered in onResume and unregistered in onPause, so survey replies are handled only
        // while the activity is in the foreground; the two calls must stay paired.
        registerReceiver(mSiteSurveyRequestReceiver, new IntentFilter(NV_SITE_SURVEY_RECEIVED));
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(mSiteSurveyRequestReceiver);
    }

    private BroadcastReceiver mSiteSurveyRequestReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String id = intent.getStringExtra(NV_SITE_SURVEY_ID);
            if (id != null) {
                receivedSiteSurveyRequest(id);
            }
            else {
                Log.e(TAG, "Received an incoming site survey request without id");
            }
        }
    };

    private void receivedSiteSurveyRequest(String id) {
        // Example: after a double tap the dialog shows the wait message; when the reply arrives,
        // its timeout is cancelled and the message switches to collecting antennas while the
        // survey is sent.
        if (mWaitingOperation != null && mWaitingOperation.isShowing()) {
            mWaitingOperation.cancelTimeout();
            mWaitingOperation.setMessage(R.string.collecting_antennas);
        }
        Log.d(TAG, "Received site survey with id " + id);
        MobiService service = NReceiver.getMobiService();
        if (service != null) {
            SiteSurveyResult result = service.sendSiteSurvey(id);

            if (mWaitingOperation != null && mWaitingOperation.isShowing()) {
                mWaitingOperation.dismiss();
            }

            result.showResults(this);
        }
    }

    private View.OnTouchListener createNVXGestures() {
        mWaitingOperation = new ADialog(this);
        final GestureDetector NVXGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            public boolean onDoubleTap(MotionEvent e) {
                Log.d("MCALL","Double tap for NVX site survey");

                // wait up to 15 seconds
                mWaitingOperation.setTitle(R.string.dialog_wait_room_status_title);
                mWaitingOperation.setMessage(R.string.wait_nvx_reply);
                mWaitingOperation.setType(ADialog.Type.process);
                mWaitingOperation.setTimeout(15, R.string.site_survey_reply_timeout);
                mWaitingOperation.show();
                return true;
            }
        });
        return new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event goes to the WebView first, so scrolling, links and zoom keep working
                // alongside the double-tap detection.
                mWebView.onTouchEvent(event);

                // Note that we must return the result according to what
                // the gestureDetector.onTouchEvent returns.
                return NVXGestureDetector.onTouchEvent(event);
            }
        };
    }
}
