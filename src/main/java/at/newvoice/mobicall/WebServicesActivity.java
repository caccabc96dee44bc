/*
 * Hosts a WebView that shows a web services page whose URL arrives as an intent extra, with a
 * header refresh button and a pull-to-refresh gesture that both reload it. Each load goes through
 * loadUrlInWebView, which starts a 10-second timeout and the refresh spinner. The WebViewClient
 * callbacks and the timeout runnable share the isError flag. onPageFinished reads that flag to
 * choose between the WebView and a failure layout, then clears it and cancels the timeout.
 * onDestroy drops any pending timeout.
 */
package at.newvoice.mobicall;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ch.newvoice.mobicall.log.Log;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.balysv.materialmenu.MaterialMenuView;

@SuppressLint("SetJavaScriptEnabled")
public class WebServicesActivity extends OrientedActivity {


    public static final String WEB_SERVICES_URL_KEY = "webServicesUrl";

    /**
     * Read from the WEB_SERVICES_URL_KEY extra in onCreate; stays empty when the extra is absent,
     * and is reused by every reload.
     */
    private String                WEB_SERVICES_URL = "";
    private ImageButton           mRefreshBtn = null;
    private SwipeRefreshLayout    mSwipeRefresh = null;
    private TextView              mHeaderTitleTv = null;
    private MaterialMenuView      mBackBtn = null;
    private WebView               mWebServicesWebView = null;
    private LinearLayout          mWebpageLoadFailLn = null;

    /**
     * Set by the timeout, SSL error and main-frame error paths, then read and reset in
     * onPageFinished, so it only describes the load in progress.
     */
    private boolean               isError = false;

    /**
     * Milliseconds, as passed to postDelayed, so 10000 gives the 10-second limit.
     */
    private final int             LOADING_TIMEOUT = 10000;

    private Handler               mLoadingTimeoutHandler = new Handler();
    private Runnable              mLoadingTimeoutRunnable = new Runnable() {
        @Override public void run() {
            //show timeout-message after 10 secs
            // (toast that request timed out)
            isError = true;
            // Stops the request; the flag set above is what makes onPageFinished show the failure
            // layout if it runs for this load.
            if (mWebServicesWebView != null)
                mWebServicesWebView.stopLoading();
            Toast.makeText(WebServicesActivity.this, getResources().getText(R.string.web_page_load_timeout), Toast.LENGTH_LONG).show();
        }
    };


    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        // Keep the screen on while the page is shown
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.web_services_layout);

        mWebServicesWebView = (WebView) findViewById(R.id.webServicesWebView);
        mRefreshBtn = (ImageButton) findViewById(R.id.btn_head_refresh);
        mSwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        mHeaderTitleTv = (TextView) findViewById(R.id.footer_title);
        mBackBtn = (MaterialMenuView) findViewById(R.id.btn_head_back);
        mWebpageLoadFailLn = (LinearLayout) findViewById(R.id.webpageLoadFailLn);

        Bundle extras = getIntent().getExtras();
        if ((extras != null) && extras.containsKey(WEB_SERVICES_URL_KEY)) {
            WEB_SERVICES_URL = extras.getString(WEB_SERVICES_URL_KEY);
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of the page is on only when the app is built debuggable; the call
            // exists from KitKat on, hence the version check.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }


        // Sets the WebViewClient, and defines the onPageFinished
        mWebServicesWebView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Covers both refresh paths, since loadUrlInWebView turns the spinner on even when
                // the header button started the load.
                if (mSwipeRefresh != null && mSwipeRefresh.isRefreshing()) {
                    mSwipeRefresh.setRefreshing(false);
                }

                // Example: a main-frame network error sets isError, so the failure layout replaces
                // the WebView here; a clean load leaves it false and the WebView stays visible.
                if (isError)
                    showErrorView(true);
                else
                    showErrorView(false);

                // Reset before the next load, and the pending timeout is dropped so it cannot mark
                // an already finished page as failed.
                isError = false;
                mLoadingTimeoutHandler.removeCallbacks(mLoadingTimeoutRunnable);
            }


            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                Log.e("MCALL", "SSL Error in WebServices");
                isError = true;

            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                Log.e("MCALL", "Error in WebServices");
                // Errors from images, scripts or frames inside the page are only logged; only a
                // failing main document marks the page as failed.
                if (request.isForMainFrame())
                    isError = true;
            }
        });


        mRefreshBtn.setVisibility(View.VISIBLE);
        mRefreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadUrlInWebView();
            }
        });

        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadUrlInWebView();
            }
        });

        mHeaderTitleTv.setText(getResources().getString(R.string.menu_services));
        mHeaderTitleTv.setVisibility(View.VISIBLE);

        mBackBtn.setIconState(MaterialMenuDrawable.IconState.X);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Without a URL the method returns before JavaScript is enabled, before the
        // WebChromeClient is set and before any load or timeout starts.
        if (WEB_SERVICES_URL == null || WEB_SERVICES_URL.isEmpty()) {
            Toast.makeText(this, R.string.no_url_provided, Toast.LENGTH_SHORT).show();
            return;
        }
        mWebServicesWebView.getSettings().setJavaScriptEnabled(true);
        loadUrlInWebView();

        mWebServicesWebView.setVisibility(View.VISIBLE);
        mWebServicesWebView.setWebChromeClient(new WebChromeClient());
    }


    private void loadUrlInWebView() {
        //set a timout of 10 seconds
        mLoadingTimeoutHandler.removeCallbacks(mLoadingTimeoutRunnable); //make sure to start fresh
        // Because the old callback is removed first, repeated refreshes keep at most one pending
        // timeout, measured from the latest load.
        mLoadingTimeoutHandler.postDelayed(mLoadingTimeoutRunnable, LOADING_TIMEOUT);

        if (mSwipeRefresh != null && !mSwipeRefresh.isRefreshing()) {
            mSwipeRefresh.setRefreshing(true);
        }

        if (mWebServicesWebView != null) {
            mWebServicesWebView.loadUrl(WEB_SERVICES_URL);
        }

        // Hides a previous failure layout at once; onPageFinished brings it back if this load
        // fails as well.
        showErrorView(false);
    }


    private void showErrorView(boolean isFailed) {

        if (mWebpageLoadFailLn != null && mWebServicesWebView != null) {
            if (isFailed) {
                mWebpageLoadFailLn.setVisibility(View.VISIBLE);
                mWebServicesWebView.setVisibility(View.GONE);
                mWebServicesWebView.clearHistory();
            } else {
                mWebpageLoadFailLn.setVisibility(View.GONE);
                mWebServicesWebView.setVisibility(View.VISIBLE);
            }
        }
    }



    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Keeps the timeout runnable, which shows a toast and touches the WebView, from running
        // after the activity is destroyed.
        mLoadingTimeoutHandler.removeCallbacks(mLoadingTimeoutRunnable);
        super.onDestroy();
    }


    @Override
    public void onBackPressed() {
        // Back, including the header X button, closes the activity instead of stepping back
        // through WebView history.
        finish();
    }

}
