/*
 * Shows the server's path-finding page in a WebView with no target or mode selection. reset()
 * blanks the WebView and loads the page only when the "enablePathFindingUi" preference is true. It
 * runs 500 ms after the view is created, on try-again, and 20 s after hide() unless show() cancels
 * that job first. As in the fuller path-finding fragment, a visible fragment asks for landscape
 * and starts location polling, while pause or hide stops polling.
 */
package ch.newvoice.mobicall.pathFinding;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.locationPolling.LocationPollingCommand;
import at.newvoice.mobicall.locationPolling.LocationPollingService;

import ch.newvoice.mobicall.log.L;

public class PathFindingPureFragment extends Fragment {

	/**
	 * Runs the delayed first load, the landscape layout and the scheduled reset, so
	 * removeCallbacks in cancelScheduledReset can find resetJob.
	 */
	private final Handler mainThreadHandler = new Handler();

	private WebView webView;
	private View webErrorView;
	private TextView webErrorText;
	private View webLoadingProgress;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.pathfinding_pure_fragment, container, false);
		initViews(view);
		connectToViews(view);

		// This method reference is a different Runnable from resetJob, so cancelScheduledReset
		// does not remove this first load.
		mainThreadHandler.postDelayed(this::reset, 500);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// A hidden fragment stays idle on resume; polling and landscape begin when it is shown.
		if (!isHidden()) {
			onEnteredForeground();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		stopPositionUpdating();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		L.i("Pathfinding HIDDEN: " + hidden);
		if (hidden) {
			stopPositionUpdating();

			int originalOrientation = NApplication.CONTEXT.orientation;
			requireActivity().setRequestedOrientation(originalOrientation);
		} else {
			onEnteredForeground();
		}
	}

	private void onEnteredForeground() {
		startPositionUpdating();

		// Skipped when the fragment was detached or hidden within the 500 ms; the next resume or
		// show posts it again.
		new Handler().postDelayed(() -> {
			if (isAdded() && !isHidden()) {
				requireActivity().setRequestedOrientation(
						ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}
		}, 500);
	}

	/**
	 * Returns false while hidden so the caller handles Back; otherwise it hides and consumes the
	 * press.
	 */
	public boolean consumeBackPress() {
		if (isHidden()) {
			return false;
		}

		hide();
		return true;
	}

	public void show() {
		getParentFragmentManager()
				.beginTransaction()
				.show(PathFindingPureFragment.this)
				.commit();

		// Showing within 20 s of hide() keeps the current page.
		cancelScheduledReset();
	}

	public void hide() {
		getParentFragmentManager()
				.beginTransaction()
				.hide(PathFindingPureFragment.this)
				.commit();

		// Reloads the page 20 s after hiding unless show() cancels it.
		scheduleReset();
	}

	@SuppressLint("ClickableViewAccessibility")
	private void initViews(View view) {
		webView = view.findViewById(R.id.pathFinding_webView);
		webErrorView = view.findViewById(R.id.pathFinding_webError);
		webErrorText = view.findViewById(R.id.pathFinding_webErrorText);
		webLoadingProgress = view.findViewById(R.id.pathFinding_webLoadingProgress);

		// Lay out the web view in landscape size
		Context context = view.getContext();
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		mainThreadHandler.post(() -> {
			// The longer side becomes the width; for example, metrics of 1080x2340 lay the web
			// view out at 2340x1080.
			int width = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
			int height = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
			webView.layout(0, 0, width, height);
		});
	}

	@SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
	private void connectToViews(View view) {
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				webLoadingProgress.setScaleX(newProgress / 100f);
			}

			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				L.i("Console message:" + consoleMessage.message()
						+ "(" + consoleMessage.lineNumber() + ")");
				return super.onConsoleMessage(consoleMessage);
			}
		});

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view,
										WebResourceRequest request,
										WebResourceError error) {
				L.e("Did receive error: " + error.toString());
				webErrorText.setText("Resource error:\n" + error);
				webErrorView.setVisibility(View.VISIBLE);
				super.onReceivedError(view, request, error);
			}

			@Override
			public void onReceivedHttpError(WebView view,
											WebResourceRequest request,
											WebResourceResponse errorResponse) {
				L.e("Did receive http error: " + errorResponse);
				super.onReceivedHttpError(view, request, errorResponse);
			}

			@Override
			public void onReceivedSslError(WebView view,
										   SslErrorHandler handler,
										   SslError error) {
				L.e("Did receive SSL error: " + error);
				webErrorText.setText("SSL error:\n" + error);
				webErrorView.setVisibility(View.VISIBLE);
				super.onReceivedSslError(view, handler, error);
			}
		});

		view.findViewById(R.id.pathFinding_webError_tryAgainButton).setOnClickListener(v -> {
			// The retry runs the full reset, which also hides the error view.
			reset();
		});
	}

	private String createPathfindingUrl() {
		SharedPreferences sharedPreferences = NApplication.getApplicationSharedPreferences();
		String serverIP = sharedPreferences.getString("ebServerIP", "");
		String ebClientID = sharedPreferences.getString("ebClientID", "");

		return new Uri.Builder()
				.scheme("http")
				.encodedAuthority(serverIP + ":9090")
				.appendQueryParameter("app", "EPI_Klinik_PathFinding")
				.appendQueryParameter("deviceId", ebClientID)
				.appendQueryParameter("pathfinding", "true")
				.build()
				.toString();
	}

	private void startPositionUpdating() {
		LocationPollingService service = LocationPollingService.getInstance();
		if (service == null) {
			L.e("Can not start position polling: No LocationPollingService available!");
			return;
		}

		service.onNewLocalPollingCommand(new LocationPollingCommand(true, 9999,2,1));
	}

	private void stopPositionUpdating() {
		LocationPollingService service = LocationPollingService.getInstance();
		if (service == null) {
			L.e("Can not start position polling: No LocationPollingService available!");
			return;
		}

		service.onNewLocalPollingCommand(new LocationPollingCommand( false, 0,0,0));
	}

	private void reset() {
		// Hidden first, so each reload starts without the previous error text.
		webErrorView.setVisibility(View.GONE);
		webView.clearCache(true);
		// Blanking first means a disabled UI shows an empty page, not the last loaded one.
		webView.loadUrl("about:blank");

		SharedPreferences sharedPreferences = NApplication.getApplicationSharedPreferences();
		// An unset preference counts as disabled, so nothing beyond the blank page loads.
		boolean isEnabled = sharedPreferences.getBoolean("enablePathFindingUi", false);
		if (isEnabled) {
			String pathfindingUrl = createPathfindingUrl();
			L.i("Preloading path finding with URL: " + pathfindingUrl);
			webView.loadUrl(pathfindingUrl);
		}
	}

	/**
	 * A single Runnable instance, so removeCallbacks matches the job that scheduleReset posted.
	 */
	private final Runnable resetJob = () -> {
		L.i("Resetting now to 'preloading'");
		reset();
	};

	/**
	 * 20000 ms, that is 20 s.
	 */
	private void scheduleReset() {
		mainThreadHandler.postDelayed(resetJob, 20000);
	}

	private void cancelScheduledReset() {
		mainThreadHandler.removeCallbacks(resetJob);
	}

}
