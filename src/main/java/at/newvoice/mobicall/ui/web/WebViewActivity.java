/*
 * Shows either a local image file or a web page, chosen by the launching intent's extras, in a
 * full-screen window that keeps the screen on. In picture mode the file is wrapped in an HTML img
 * tag with file access and zoom enabled; in URL mode JavaScript is enabled and an optional loading
 * dialog with a timeout runs until the first page finishes. Every touch goes to both the web view
 * and a gesture detector, where a double tap opens a waiting dialog for a site survey. While the
 * activity is resumed, a broadcast receiver takes site survey ids, updates that dialog, asks the
 * service for the survey and shows its results.
 */
package at.newvoice.mobicall.ui.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import at.newvoice.mobicall.MobiService;
import at.newvoice.mobicall.NReceiver;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.dialogs.ADialog;
import at.newvoice.mobicall.dialogs.ADialog.Type;
import at.newvoice.mobicall.ui.base.OrientedActivity;

import ch.newvoice.mobicall.beacon.SiteSurveyResult;
import ch.newvoice.mobicall.log.L;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.balysv.materialmenu.MaterialMenuView;

public class WebViewActivity extends OrientedActivity {

	private static final String TAG = "WebViewActivity";
	/**
	 * Seconds the loading dialog waits for a page when the NV_LOAD_TIMEOUT extra is absent.
	 */
	private static final int NV_LOAD_TIMEOUT_DEFAULT = 30;

	/**
	 * Intent extra keys read in onCreate; DISPLAY_PIC is tested before NV_BROWSER_URL, so a
	 * picture path wins when both are set. NV_SITE_SURVEY_RECEIVED is the broadcast action and
	 * NV_SITE_SURVEY_ID the extra that carries the survey id.
	 */
	public static final String DISPLAY_PIC = "PICTURE_DISPLAY";
	public static final String NV_BROWSER_URL = "NV_BROWSER_URL";
	public static final String NV_LOAD_TIMEOUT = "NV_LOAD_TIMEOUT";
	public static final String NV_BROWSER_URL_LOAD_TITLE = "NV_BROWSER_URL_LOAD_TITLE";
	public static final String NV_BROWSER_URL_LOAD_MESSAGE = "NV_BROWSER_URL_LOAD_MESSAGE";
	public static final String NV_BROWSER_FULL_SCREEN = "NV_BROWSER_FULL_SCREEN";
	public static final String NV_ACTIVITY_ORIENTATION = "NV_ACTIVITY_ORIENTATION";
	public static final String NV_SITE_SURVEY_ID = "NV_SITE_SURVEY_ID";
	public static final String NV_SITE_SURVEY_RECEIVED = "NV_SITE_SURVEY_RECEIVED";
	/**
	 * Created once in createNVXGestures and reused for every double tap; receivedSiteSurveyRequest
	 * updates and dismisses the same instance.
	 */
	private ADialog mWaitingOperation;
	private WebView mWebView;
	/**
	 * Orientation requested by the caller, or -1 when the extra is absent, in which case onResume
	 * leaves orientation alone.
	 */
	private int mOrientation;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// requestWindowFeature has to run before setContentView, otherwise the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pic_zoom);

		// Get handles on the UI elements.
		mWebView = (WebView) findViewById(R.id.photo_view_zoom);
		// createNVXGestures also creates mWaitingOperation, so it runs here, before onResume
		// registers the receiver that reads that dialog.
		mWebView.setOnTouchListener(createNVXGestures());
		// Get the extras passed to this activity
		Bundle bundle = this.getIntent().getExtras();

		mOrientation = bundle.getInt(NV_ACTIVITY_ORIENTATION, -1);

		boolean full_screen = bundle.getBoolean(NV_BROWSER_FULL_SCREEN, false);
		// Full screen hides the footer; otherwise the menu icon is drawn as an X and closes the
		// screen through onBackPressed, which finishes.
		if (full_screen) {
			View footer = findViewById(R.id.footer_inc);
			footer.setVisibility(View.GONE);
		} else {
			MaterialMenuView materialMenu = (MaterialMenuView) findViewById(R.id.materialMenu);
			materialMenu.setIconState(MaterialMenuDrawable.IconState.X);
			materialMenu.setOnClickListener(open -> WebViewActivity.this.onBackPressed());
		}
		
		if (bundle.getString(DISPLAY_PIC) != null) { // show a picture?

			// Setup the web view
			mWebView.getSettings().setAllowFileAccess(true);
			mWebView.getSettings().setBuiltInZoomControls(true);

			String imageURL = "file://" + bundle.getString(DISPLAY_PIC) + "?" + System.currentTimeMillis();
			String htmlTemplate = "<html><head></head>" + "<body><img src=\"" + imageURL + "\"></body></html>";

			// Show the web page with img tag
			mWebView.loadDataWithBaseURL("", htmlTemplate, "text/html", "utf-8", "");
		} else if (bundle.getString(NV_BROWSER_URL) != null) { // maybe a web url

			// Falls back to 30 seconds when the caller gives no timeout.
			int timeoutSeconds = bundle.getInt(NV_LOAD_TIMEOUT, NV_LOAD_TIMEOUT_DEFAULT);

			mWebView.getSettings().setJavaScriptEnabled(true);
			loadURL(bundle.getString(NV_BROWSER_URL),
					bundle.getString(NV_BROWSER_URL_LOAD_TITLE),
					bundle.getString(NV_BROWSER_URL_LOAD_MESSAGE),
					timeoutSeconds);
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * The dialog is shown only when both title and message are given; otherwise it is never shown
	 * and no timeout is set, and onPageFinished only cancels a timeout and skips the dismiss. If
	 * the timeout fires first, a toast is shown and the activity finishes.
	 */
	private void loadURL(String url, String title, String message, int timeoutSeconds) {
		L.d(TAG,"Load URL: " + url);

		final ADialog loadingURL = new ADialog(this);
		if (title != null && message != null) {
			loadingURL.setTitle(title);
			loadingURL.setMessage(message);
			loadingURL.setType(Type.process);
			loadingURL.setTimeout(timeoutSeconds, () -> {
				// we have a timeout
				Toast.makeText(WebViewActivity.this, R.string.could_not_load_nvx, Toast.LENGTH_LONG).show();
				finish();
			});
			loadingURL.show();
		}
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				L.i(TAG,"Finished loading URL: " + url);
				// The timeout is cancelled before dismissing so it cannot close the activity after
				// the page loaded; the isShowing check lets repeated onPageFinished calls, such as
				// after redirects, do no harm.
				loadingURL.cancelTimeout();
				if (loadingURL.isShowing()) {
                    loadingURL.dismiss();
                }
			}

		});

		mWebView.setWebChromeClient(new WebChromeClient());

		L.i("[Launching]: " + url);
		mWebView.loadUrl(url);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The stored orientation is applied on each resume, except on Android 8.0 (API 26).
		if (mOrientation >= 0 && Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			this.setRequestedOrientation(mOrientation);
		}
		// Registered here and unregistered in onPause, so surveys are handled only while the
		// activity is in front; the two calls must stay paired, since unregistering a receiver
		// that is not registered throws.
		this.registerReceiver(mSiteSurveyRequestReceiver, new IntentFilter(NV_SITE_SURVEY_RECEIVED));
	}

	@Override
	public void onPause(){
		super.onPause();
		unregisterReceiver(mSiteSurveyRequestReceiver);
	}

	/**
	 * Runs on the main thread from onReceive. When the double-tap dialog is up, its timeout is
	 * stopped and its message changed; the survey is then fetched from the service and the dialog
	 * dismissed before results are shown. With no service, the dialog keeps the new message and no
	 * results appear.
	 */
	private void receivedSiteSurveyRequest(String surveyReceivedId) {
		// update the user interface to inform the user that we are collecting antennas
		if (mWaitingOperation != null && mWaitingOperation.isShowing()) {
			mWaitingOperation.cancelTimeout();
			mWaitingOperation.setMessage(R.string.collecting_antennas);
		}
		L.d(TAG,"Received site survey with id " + surveyReceivedId);
		MobiService mobi = NReceiver.getMobiService();
		if (mobi != null) {
			SiteSurveyResult results = mobi.sendSiteSurvey(surveyReceivedId);
			if (mWaitingOperation != null && mWaitingOperation.isShowing()) {
				mWaitingOperation.dismiss();
			}
			results.showResults(WebViewActivity.this);
		}
	}

	private final BroadcastReceiver mSiteSurveyRequestReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String surveyId = intent.getStringExtra(NV_SITE_SURVEY_ID);
			if (surveyId != null) {
				receivedSiteSurveyRequest(surveyId);
			} else {
				L.e(TAG,"Received an incoming site survey request without id");
			}
		}
	};

	private OnTouchListener createNVXGestures() {
		mWaitingOperation = new ADialog(this);
		final GestureDetector detector = new GestureDetector(this, new SimpleOnGestureListener() {
			@Override
		    public boolean onDoubleTap(MotionEvent event) {
		        L.d("MCALL", "Double tap for NVX site survey");
				mWaitingOperation.setTitle(R.string.dialog_wait_room_status_title);
				mWaitingOperation.setMessage(R.string.wait_nvx_reply);
				mWaitingOperation.setType(Type.process);
				// Fifteen seconds before the dialog times out with the reply-timeout message.
				mWaitingOperation.setTimeout(15L,R.string.site_survey_reply_timeout);
				mWaitingOperation.show();
		        return true;
		    }
		});
		// The web view receives every event first, so scrolling and zooming keep working; the
		// returned value comes only from the detector.
		return (view, event) -> {
			//handle the events in the browser
			mWebView.onTouchEvent(event);
			//handle the events in the double tap detector
			return detector.onTouchEvent(event);
		};
	}
}
