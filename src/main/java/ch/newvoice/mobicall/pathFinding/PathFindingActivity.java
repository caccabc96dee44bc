/*
 * Shows a full-screen indoor route-finding screen: the user searches for a target, picks stairs or
 * elevators, and the route is loaded in a WebView from a server whose address is read from shared
 * preferences. Typing in the search field triggers PathFindingTargetService.search, which later
 * calls back onResultsLoaded. A null searchResults means a search is pending, and
 * updateTargetsOverlay turns that state into the loading, empty and list views. Position polling
 * runs through LocationPollingService between onStart and onStop, and the target service is torn
 * down in onDestroy.
 */
package ch.newvoice.mobicall.pathFinding;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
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

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.locationPolling.LocationPollingCommand;
import at.newvoice.mobicall.locationPolling.LocationPollingService;
import at.newvoice.mobicall.utils.SimpleTextWatcher;

import ch.newvoice.mobicall.log.L;

import java.util.List;

public class PathFindingActivity extends FragmentActivity implements PathFindingTargetService.PathFindingServiceListener, PathFindingTargetsAdapter.PathFindingTargetsAdapterListener {

    /**
     * Created in onCreate with this activity as both context and listener, so search results come
     * back through onResultsLoaded.
     */
    private PathFindingTargetService pathFindingTargetService;

    // ----- Views -----
    private View targetOverlay;
    private View noTargetSelectedYetIndicator;
    private View targetSelectionOverlay;
    private View noSearchResultsView;
    private View searchResultsLoadingView;
    private RecyclerView searchResultsListView;
    private PathFindingTargetsAdapter searchResultsAdapter;
    private EditText targetInputView;
    private Button targetButton;
    private View startNavigationButton;
    private View viaStairsImage;
    private View viaStairsIndicator;
    private View getViaElevatorIndicator;
    private View viaElevatorImage;
    private WebView webView;
    private View webErrorView;
    private TextView webErrorText;
    private View webLoadingProgress;
    // ----------

    private List<PathFindingTarget> searchResults = null;
    private PathFindingTarget chosenTarget = null;
    /**
     * Three states: null means no route type chosen yet, which keeps the start button disabled;
     * true means stairs, false means elevators.
     */
    private Boolean chosenViaStairs = null;
    /** Set once the target overlay was reopened via the change target button, so back may close it again. */
    private boolean changeTargetTapped = false;

    /**
     * Convenience entry point; the intent carries no extras, so the screen always starts with no
     * target and no route type chosen.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, PathFindingActivity.class));
    }

    /** Life cycle: Set up views and content */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hides the status bar and keeps the display on while the screen is in front, since the
        // user follows the route on screen.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.pathfinding_activity);

        // Order matters: the service must exist before connectToViews wires the text watcher that
        // calls it, and the views must be found before listeners are attached.
        initServices();
        initViews();
        connectToViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-renders overlay and selection state from the fields on each return to the foreground.
        updateTargetsOverlay();
        updateChosenFields();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with stopPositionUpdating in onStop, so polling runs only while the activity is
        // visible.
        startPositionUpdating();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopPositionUpdating();
    }

    @Override
    protected void onDestroy() {
        // Tears the service down before the activity itself is destroyed.
        pathFindingTargetService.tearDown();
        super.onDestroy();
    }

    private void initServices() {
        pathFindingTargetService = new PathFindingTargetService(this, this);
    }

    private void initViews() {
        targetOverlay = findViewById(R.id.pathFinding_targetOverlay);
        targetButton = (Button) findViewById(R.id.pathFinding_targetButton);
        noTargetSelectedYetIndicator = findViewById(R.id.pathFinding_noTargetSelectedYet);
        targetSelectionOverlay = findViewById(R.id.pathFinding_targetSelection_overlay);
        targetInputView = (EditText) findViewById(R.id.pathFinding_targetInputView);
        noSearchResultsView = findViewById(R.id.pathFinding_noSearchResults);
        searchResultsLoadingView = findViewById(R.id.pathFinding_loadingTargets);
        searchResultsListView = (RecyclerView) findViewById(R.id.pathFinding_searchResults_list);
        startNavigationButton = findViewById(R.id.pathFinding_startNavigation_button);
        viaStairsImage = findViewById(R.id.pathFinding_viaStairsImage);
        viaStairsIndicator = findViewById(R.id.pathFinding_viaStairsIndicator);
        viaElevatorImage = findViewById(R.id.pathFinding_viaElevatorImage);
        getViaElevatorIndicator = findViewById(R.id.pathFinding_viaElevatorIndicator);

        webView = (WebView) findViewById(R.id.pathFinding_webView);
        webErrorView = findViewById(R.id.pathFinding_webError);
        webErrorText = (TextView) findViewById(R.id.pathFinding_webErrorText);
        webLoadingProgress = findViewById(R.id.pathFinding_webLoadingProgress);
    }

    private void connectToViews() {
        // Reopens the search overlay and focuses the input so the user can type straight away.
        targetButton.setOnClickListener(v -> {
            targetSelectionOverlay.setVisibility(View.VISIBLE);
            targetInputView.requestFocus();
        });

        targetInputView.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every text change starts a new search, including an empty string, and clears old
                // results so the loading state shows until the matching answer arrives.
                String searchText = s.toString();
                pathFindingTargetService.search(searchText);
                searchResults = null;
                updateTargetsOverlay();
            }
        });

        findViewById(R.id.pathFinding_targetSelection_closeBtn).setOnClickListener(v -> targetSelectionOverlay.setVisibility(View.GONE));

        searchResultsAdapter = new PathFindingTargetsAdapter(this);
        searchResultsListView.setAdapter(searchResultsAdapter);

        // Both buttons only record the choice; navigation starts from the separate start button.
        findViewById(R.id.pathFinding_viaStairsButton).setOnClickListener(v -> setViaStairs(true));
        findViewById(R.id.pathFinding_viaElevatorsButton).setOnClickListener(v -> setViaStairs(false));

        // The route page relies on JavaScript and DOM storage; zoom is enabled by pinch only, with
        // the on-screen zoom buttons hidden.
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Maps progress 0 to 100 onto a horizontal scale of 0 to 1, for example 50 gives a
                // bar at half width.
                webLoadingProgress.setScaleX(newProgress / 100f);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                L.i("Console message:" + consoleMessage.message() + "(" + consoleMessage.lineNumber() + ")");
                return super.onConsoleMessage(consoleMessage);
            }
        });

        // Marks that the target overlay was reopened on purpose, which lets onBackPressed close it
        // instead of leaving the screen.
        findViewById(R.id.pathFinding_changeTarget_button).setOnClickListener(v -> {
            targetOverlay.setVisibility(View.VISIBLE);
            changeTargetTapped = true;
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                L.e("Did receive error: " + error.toString());
                // Shows the error overlay with its text; its try-again button reloads the route
                // through startNavigationPressed.
                webErrorText.setText("Resource error:\n" + error);
                webErrorView.setVisibility(View.VISIBLE);
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // HTTP errors are only logged and do not show the error overlay.
                L.e("Did receive http error: " + errorResponse);
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Shows the SSL error in the error overlay before passing it on to the default
                // handling.
                L.e("Did receive SSL error: " + error);
                webErrorText.setText("SSL error:\n" + error);
                webErrorView.setVisibility(View.VISIBLE);
                super.onReceivedSslError(view, handler, error);
            }
        });

        findViewById(R.id.pathFinding_webError_tryAgainButton).setOnClickListener(v -> startNavigationPressed());
        startNavigationButton.setOnClickListener(v -> startNavigationPressed());
    }

    private void setViaStairs(boolean viaStairs) {
        chosenViaStairs = viaStairs;
        updateChosenFields();
    }

    @Override
    public void onBackPressed() {
        // Back closes the innermost open layer first: the search overlay, then the target overlay
        // if it was reopened via the change button; otherwise the activity handles back as usual.
        if (targetSelectionOverlay.getVisibility() == View.VISIBLE) {
            targetSelectionOverlay.setVisibility(View.GONE);
        } else if (changeTargetTapped && targetOverlay.getVisibility() == View.VISIBLE) {
            targetOverlay.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Example: with input "ab" and results null, only the loading view shows; once an empty list
     * arrives only the no-results view shows; once a non-empty list arrives only the list shows.
     */
    private void updateTargetsOverlay() {
        String searchString = targetInputView.getText().toString();

        boolean didSearch = searchResults != null;
        boolean hasSearchResults = didSearch && !searchResults.isEmpty();

        // Does not depend on the input text, so it is visible whenever an answered search came
        // back empty.
        noSearchResultsView.setVisibility(didSearch && !hasSearchResults ? View.VISIBLE : View.GONE);
        searchResultsLoadingView.setVisibility(!searchString.isEmpty() && !didSearch ? View.VISIBLE : View.GONE);
        searchResultsListView.setVisibility(!searchString.isEmpty() && hasSearchResults ? View.VISIBLE : View.GONE);

        // Passes the current list, possibly null, to the adapter so the rows follow the same
        // state.
        searchResultsAdapter.update(searchResults);
    }

    private void startNavigationPressed() {
        // Blanks the WebView first so a previous route or error page is not left showing while the
        // new one loads.
        webView.loadUrl("about:blank"); // empty screen

        targetOverlay.setVisibility(View.GONE);

        // Also reached from the try-again button, so a retry hides the old error before reloading.
        webErrorView.setVisibility(View.GONE);

        String pathfindingUrl = createPathfindingUrlFromChosenValues();
        L.i("Starting path finding with URL: " + pathfindingUrl);
        webView.loadUrl(pathfindingUrl);
    }

    private String createPathfindingUrlFromChosenValues() {
        SharedPreferences sharedPreferences = NApplication.getApplicationSharedPreferences();
        // Both values fall back to empty strings when not configured, which yields an authority of
        // just ":9090".
        String serverIP = sharedPreferences.getString("ebServerIP", "");
        String clientID = sharedPreferences.getString("ebClientID", "");
        String targetID = chosenTarget == null ? null : chosenTarget.urlName;
        // Anything other than true, including null, selects elevators.
        String methodValue = Boolean.TRUE.equals(chosenViaStairs) ? "stairs" : "elevators";

        return new Uri.Builder()
            .scheme("http")
            .encodedAuthority(serverIP + ":9090")
            .appendQueryParameter("app", "Sample_Site")
            .appendQueryParameter("deviceId", clientID)
            .appendQueryParameter("method", methodValue)
            .appendQueryParameter("pathfinding", "true")
            .build()
            .toString();
    }

    /**
     * Called by the adapter when a row is tapped: closes the search overlay, hides the keyboard
     * and drops focus before storing the choice.
     */
    @Override
    public void onTargetSelected(PathFindingTarget pathFindingTarget) {
        targetSelectionOverlay.setVisibility(View.GONE);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(targetInputView.getWindowToken(), 0);
        targetInputView.clearFocus();

        chosenTarget = pathFindingTarget;
        updateChosenFields();
    }

    private void updateChosenFields() {
        // Identity comparison works here because the field is set through autoboxing, which yields
        // the shared Boolean.TRUE and Boolean.FALSE instances; null leaves both options
        // unselected.
        viaStairsImage.setSelected(Boolean.TRUE == chosenViaStairs);
        viaStairsIndicator.setSelected(Boolean.TRUE == chosenViaStairs);
        viaElevatorImage.setSelected(Boolean.FALSE == chosenViaStairs);
        getViaElevatorIndicator.setSelected(Boolean.FALSE == chosenViaStairs);

        // Navigation can start only after a route type was picked.
        startNavigationButton.setEnabled(chosenViaStairs != null);
    }

    /** PathFindingTargetService.PathFindingServiceListener */
    @Override
    public void onResultsLoaded(String searchString, List<PathFindingTarget> results) {
        // The callback may arrive after the screen is gone or after the user typed further, so
        // stale answers are dropped below.
        L.i("Got results for " + searchString + ": " + results.size());

        if (isDestroyed()) {
            return;
        }

        // Keeps only results for the text now in the field, compared without case; results for "a"
        // are ignored once the field reads "ab".
        if (!searchString.equalsIgnoreCase(targetInputView.getText().toString())) {
            return;
        }

        searchResults = results;
        updateTargetsOverlay();
    }

    /** Sends a local polling command that starts position polling while this screen is shown */
    private void startPositionUpdating() {
        LocationPollingService service = LocationPollingService.getInstance();
        if (service == null) {
            L.e("Can not start position polling: No LocationPollingService available!");
            return;
        }

        // Creates the start command with the values this screen uses; the service receives it as a
        // local command.
        LocationPollingCommand command = new LocationPollingCommand(true, 9999, 2, 1);
        service.onNewLocalPollingCommand(command);
    }

    private void stopPositionUpdating() {
        LocationPollingService service = LocationPollingService.getInstance();
        if (service == null) {
            L.e("Can not start position polling: No LocationPollingService available!");
            return;
        }

        // Sends a stop command with all numeric values zero.
        LocationPollingCommand command = new LocationPollingCommand(false, 0, 0, 0);
        service.onNewLocalPollingCommand(command);
    }
}
