/*
 * Lets the user pick a destination by search and a stairs or elevator mode, then shows a
 * server-hosted path-finding page in a WebView. Typed text goes to PathFindingTargetService, whose
 * answers come back through onResultsLoaded and are shown by the adapter only if they match the
 * current text. reset() preloads the elevator page when the view is built and again 20 s after
 * hide(), unless show() cancels that job first. startNavigationPressed() keeps the preloaded page
 * when it fits the choice and reloads otherwise. While visible the fragment requests landscape and
 * starts location polling; pause or hide stops polling, and hide also restores the stored
 * orientation.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.locationPolling.LocationPollingCommand;
import at.newvoice.mobicall.locationPolling.LocationPollingService;
import at.newvoice.mobicall.utils.SimpleTextWatcher;

import ch.newvoice.mobicall.log.L;

import java.util.List;

public class PathFindingFragment extends Fragment
implements PathFindingTargetService.PathFindingServiceListener,
PathFindingTargetsAdapter.PathFindingTargetsAdapterListener {

	/**
	 * scheduleReset and cancelScheduledReset both use this handler, because removeCallbacks only
	 * finds resetJob when it was posted on the same handler.
	 */
	private final Handler mainThreadHandler = new Handler();
	private PathFindingTargetService pathFindingTargetService;

	/**
	 * null means no answer yet for the current text, which shows the loading view; an empty list
	 * means the search finished with no match.
	 */
	private List<PathFindingTarget> searchResults = null;
	private PathFindingTargetsAdapter searchResultsAdapter;
	private PathFindingTarget chosenTarget = null;
	/**
	 * Three states: null means no mode chosen and the start button is disabled, TRUE means stairs,
	 * FALSE means elevators.
	 */
	private Boolean chosenViaStairs = null;

	private boolean changeTargetTapped = false;

	private View targetOverlay;
	private Button targetButton;
	private View noTargetSelectedYetIndicator;
	private View targetSelectionOverlay;
	private EditText targetInputView;
	private View noSearchResultsView;
	private View searchResultsLoadingView;
	private RecyclerView searchResultsListView;
	private View startNavigationButton;
	private View viaStairsButton;
	private View viaStairsIndicator;
	private View viaElevatorButton;
	private View getViaElevatorIndicator;

	private WebView webView;
	private View webErrorView;
	private TextView webErrorText;
	private View webLoadingProgress;

	/**
	 * True only while the WebView still shows the page that reset() loaded with the elevators
	 * method and no load error came. startNavigationPressed() reads and clears it.
	 */
	private boolean isInPreloadedWithElevatorsStatus = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// One service per fragment instance; onDestroy tears it down.
		initServices();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.pathfinding_activity, container, false);
		initViews(view);
		connectToViews(view);

		// Runs after initViews because reset() loads into webView.
		reset();

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Brings the result list and mode buttons in line with the current fields before the
		// fragment is shown again.
		updateTargetsOverlay();
		updateChosenFields();

		L.i("Pathfinding RESUMED, hidden: " + isHidden());
		// A hidden fragment still gets onResume, so only a visible one starts polling and asks for
		// landscape.
		if (!isHidden()) {
			onEnteredForeground();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		L.i("Pathfinding PAUSED");

		// Polling stops on every pause, whether the fragment is hidden or not.
		stopPositionUpdating();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		L.i("Pathfinding HIDDEN: " + hidden);
		if (hidden) {
			stopPositionUpdating();

			// Undoes the landscape request from onEnteredForeground with the orientation value
			// kept in NApplication.CONTEXT.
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
				requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}
		}, 500);
	}

	/**
	 * Returns false while hidden so the caller handles Back itself; otherwise it hides this
	 * fragment and consumes the press.
	 */
	public boolean consumeBackPress() {
		if (isHidden()) {
			return false;
		}

		hide();
		return true;
	}

	public void show() {
		updateChosenFields();
		targetOverlay.setVisibility(View.VISIBLE);
		getParentFragmentManager()
				.beginTransaction()
				.show(PathFindingFragment.this)
				.commit();

		// Showing within 20 s of hide() keeps the loaded page, because the pending reset is
		// dropped.
		cancelScheduledReset();
	}

	public void hide() {
		// Clearing the mode forces a new choice on the next show, since updateChosenFields then
		// disables the start button.
		chosenViaStairs = null;
		updateChosenFields();

		getParentFragmentManager()
				.beginTransaction()
				.hide(PathFindingFragment.this)
				.commit();

		scheduleReset();
	}

	@Override
	public void onDestroy() {
		pathFindingTargetService.tearDown();
		super.onDestroy();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initServices() {
		// Passing this registers the fragment for onResultsLoaded callbacks.
		pathFindingTargetService = new PathFindingTargetService(requireActivity(), this);
	}

	@SuppressLint("ClickableViewAccessibility")
	private void initViews(View view) {
		targetOverlay = view.findViewById(R.id.pathFinding_targetOverlay);
		targetButton = view.findViewById(R.id.pathFinding_targetButton);
		noTargetSelectedYetIndicator = view.findViewById(R.id.pathFinding_noTargetSelectedYet);
		targetSelectionOverlay = view.findViewById(R.id.pathFinding_targetSelection_overlay);
		targetInputView = view.findViewById(R.id.pathFinding_targetInputView);
		noSearchResultsView = view.findViewById(R.id.pathFinding_noSearchResults);
		searchResultsLoadingView = view.findViewById(R.id.pathFinding_loadingTargets);
		searchResultsListView = view.findViewById(R.id.pathFinding_searchResults_list);
		startNavigationButton = view.findViewById(R.id.pathFinding_startNavigation_button);
		viaStairsButton = view.findViewById(R.id.pathFinding_viaStairsImage);
		viaStairsIndicator = view.findViewById(R.id.pathFinding_viaStairsIndicator);
		viaElevatorButton = view.findViewById(R.id.pathFinding_viaElevatorImage);
		getViaElevatorIndicator = view.findViewById(R.id.pathFinding_viaElevatorIndicator);

		webView = view.findViewById(R.id.pathFinding_webView);
		webErrorView = view.findViewById(R.id.pathFinding_webError);
		webErrorText = view.findViewById(R.id.pathFinding_webErrorText);
		webLoadingProgress = view.findViewById(R.id.pathFinding_webLoadingProgress);
	}

	private void connectToViews(View view) {
		targetButton.setOnClickListener(v -> {
			targetSelectionOverlay.setVisibility(View.VISIBLE);
			targetInputView.requestFocus();
		});

		targetInputView.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each keystroke starts a new search; answers for earlier text are dropped later
				// in onResultsLoaded.
				String searchText = s.toString();
				pathFindingTargetService.search(searchText);

				// Clearing the results shows the loading view until the answer for this text
				// arrives.
				searchResults = null;
				updateTargetsOverlay();
			}
		});

		view.findViewById(R.id.pathFinding_targetSelection_closeBtn)
				.setOnClickListener(v -> targetSelectionOverlay.setVisibility(View.GONE));

		searchResultsAdapter = new PathFindingTargetsAdapter(this);
		searchResultsListView.setAdapter(searchResultsAdapter);

		view.findViewById(R.id.pathFinding_viaStairsButton)
				.setOnClickListener(v -> setViaStairs(true));

		view.findViewById(R.id.pathFinding_viaElevatorsButton)
				.setOnClickListener(v -> setViaStairs(false));

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Progress 0 to 100 becomes a horizontal scale; for example, 45 draws the bar at
				// 0.45 of its width.
				webLoadingProgress.setScaleX(newProgress / 100f);
			}

			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				L.i("Console message:" + consoleMessage.message()
						+ "(" + consoleMessage.lineNumber() + ")");
				return super.onConsoleMessage(consoleMessage);
			}
		});

		view
				.findViewById(R.id.pathFinding_changeTarget_button)
				.setOnClickListener(v -> {
					targetOverlay.setVisibility(View.VISIBLE);
					changeTargetTapped = true;
				});

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view,
										WebResourceRequest request,
										WebResourceError error) {
				L.e("Did receive error: " + error.toString());
				webErrorText.setText("Resource error:\n" + error);
				webErrorView.setVisibility(View.VISIBLE);
				// Clearing the flag makes the next start or try-again press reload instead of
				// keeping the failed page.
				isInPreloadedWithElevatorsStatus = false;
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
				isInPreloadedWithElevatorsStatus = false;
				super.onReceivedSslError(view, handler, error);
			}
		});

		// Reuses the start path; after an error the preload flag is false, so this always reloads.
		view.findViewById(R.id.pathFinding_webError_tryAgainButton).setOnClickListener(v -> {
			startNavigationPressed();
		});

		startNavigationButton.setOnClickListener(v -> {
			startNavigationPressed();
		});
	}

	private void setViaStairs(boolean viaStairs) {
		chosenViaStairs = viaStairs;
		updateChosenFields();
	}

	private void updateTargetsOverlay() {
		String searchText = targetInputView.getText().toString();
		boolean searchInitialized = searchResults != null;
		// Example: text "ab" with results null shows only the loading view, an empty list shows
		// only noSearchResultsView, and a non-empty list shows only the list.
		boolean haveResults = searchInitialized && !searchResults.isEmpty();

		noSearchResultsView.setVisibility(searchInitialized && !haveResults ? View.VISIBLE : View.GONE);
		searchResultsLoadingView.setVisibility(!searchText.isEmpty() && !searchInitialized ? View.VISIBLE : View.GONE);
		// With empty text the list stays hidden even if results are present.
		searchResultsListView.setVisibility(searchText.isEmpty() || !haveResults ? View.GONE : View.VISIBLE);

		searchResultsAdapter.update(searchResults);
	}

	private void startNavigationPressed() {
		// The flag is read and cleared first, so the preloaded page can be reused at most once.
		boolean wasInPreloadedWithElevatorsStatus = isInPreloadedWithElevatorsStatus;
		isInPreloadedWithElevatorsStatus = false;
		webErrorView.setVisibility(View.GONE);

		// The preloaded page was built with method=elevators, so it fits any choice except stairs
		// and no reload is needed.
		if (wasInPreloadedWithElevatorsStatus && chosenViaStairs != Boolean.TRUE) {
			L.i("NOT reloading in webview, preloading fits selection.");
			targetOverlay.setVisibility(View.GONE);
			return;
		}

		// Stopping and blanking first keeps the old route from staying on screen while the new URL
		// is built and loaded.
		webView.stopLoading();
		webView.clearView();
		webView.loadUrl("about:blank");

		String pathfindingUrl = createPathfindingUrlFromChosenValues();
		L.i("Starting path finding with URL: " + pathfindingUrl);

		// The new URL loads 200 ms later, and the overlay stays visible until then.
		webView.postDelayed(() -> {
			webView.loadUrl(pathfindingUrl);
			targetOverlay.setVisibility(View.GONE);
		}, 200);
	}

	private String createPathfindingUrlFromChosenValues() {
		SharedPreferences sharedPreferences = NApplication.getApplicationSharedPreferences();
		// Missing preferences give empty strings, so the authority becomes just ":9090".
		String serverIP = sharedPreferences.getString("ebServerIP", "");
		String ebClientID = sharedPreferences.getString("ebClientID", "");

		// The chosen target is not yet part of the URL
		String target = chosenTarget != null ? chosenTarget.urlName : "start";
		// null and FALSE both give "elevators", which is the method reset() preloads;
		// startNavigationPressed relies on this match.
		String targetMechanism = Boolean.TRUE.equals(chosenViaStairs) ? "stairs" : "elevators";

		return new Uri.Builder()
				.scheme("http")
				.encodedAuthority(serverIP + ":9090")
				.appendQueryParameter("app", "EPI_Klinik")
				.appendQueryParameter("deviceId", ebClientID)
				.appendQueryParameter("method", targetMechanism)
				.appendQueryParameter("pathfinding", "true")
				.build()
				.toString();
	}

	@Override
	public void onTargetSelected(PathFindingTarget target) {
		// Called by the adapter when the user picks a result: it closes the overlay, hides the
		// keyboard and stores the target.
		targetSelectionOverlay.setVisibility(View.GONE);

		InputMethodManager imm = (InputMethodManager) requireActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(targetInputView.getWindowToken(), 0);
		targetInputView.clearFocus();

		this.chosenTarget = target;
		updateChosenFields();
	}

	private void updateChosenFields() {
		// Identity comparison works because setViaStairs autoboxes to the Boolean.TRUE or
		// Boolean.FALSE constants; null selects neither button.
		viaStairsButton.setSelected(Boolean.TRUE == chosenViaStairs);
		viaStairsIndicator.setSelected(Boolean.TRUE == chosenViaStairs);
		viaElevatorButton.setSelected(Boolean.FALSE == chosenViaStairs);
		getViaElevatorIndicator.setSelected(Boolean.FALSE == chosenViaStairs);

		startNavigationButton.setEnabled(chosenViaStairs != null);
	}

	@Override
	public void onResultsLoaded(String searchQuery, List<PathFindingTarget> results) {
		L.i("Got results for " + searchQuery + ": " + results.size());

		// Results that arrive while the fragment is not resumed are dropped, and searchResults
		// keeps its previous value.
		if (!isResumed()) {
			return;
		}

		// Matching ignores case, so an answer for "Ward" is accepted while the field shows "ward".
		if (!searchQuery.equalsIgnoreCase(targetInputView.getText().toString())) {
			return;
		}

		this.searchResults = results;
		updateTargetsOverlay();
	}

	private void startPositionUpdating() {
		LocationPollingService service = LocationPollingService.getInstance();
		// Without the service singleton, polling is skipped and only an error is logged.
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
		// The target is kept, but the mode is cleared so the next URL uses the elevator method.
		chosenViaStairs = null;
		// Set before loading so that a load error during the preload can clear it again.
		isInPreloadedWithElevatorsStatus = true;

		// Passing true also removes the WebView's disk cache.
		webView.clearCache(true);
		String pathfindingUrl = createPathfindingUrlFromChosenValues();
		L.i("Preloading path finding with URL: " + pathfindingUrl);
		webView.loadUrl(pathfindingUrl);
	}

	/**
	 * A single Runnable instance, so cancelScheduledReset can remove exactly the job that
	 * scheduleReset posted.
	 */
	private final Runnable resetJob = () -> {
		L.i("Resetting now to 'preloading'");
		reset();
	};

	private void scheduleReset() {
		// 20000 ms, so the page resets 20 s after hide() unless show() comes first.
		mainThreadHandler.postDelayed(resetJob, 20000);
	}

	private void cancelScheduledReset() {
		mainThreadHandler.removeCallbacks(resetJob);
	}
}
