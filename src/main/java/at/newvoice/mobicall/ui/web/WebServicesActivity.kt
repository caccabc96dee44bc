/*
 * Shows the page of a selected web service in a WebView. Events from WebServicesViewModel drive
 * showPage and the error toasts. loadUrlInWebView arms a 10-second timeout, starts the refresh
 * spinner and loads the url. The WebViewClient callbacks and the timeout record failure in the
 * shared isError flag. onPageFinished reads that flag to choose between the error view and a
 * success toast, then resets it and cancels the timeout. The header refresh button and
 * swipe-to-refresh both reload the connected service's url.
 */
package at.newvoice.mobicall.ui.web

import android.content.pm.ApplicationInfo
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.Toast
import androidx.lifecycle.ViewModelProviders
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import at.newvoice.mobicall.R
import at.newvoice.mobicall.ui.base.OrientedActivity
import at.newvoice.mobicall.utils.eventObserve
import at.newvoice.mobicall.utils.gone
import at.newvoice.mobicall.utils.onClick
import at.newvoice.mobicall.utils.visible
import ch.newvoice.mobicall.log.L
import ch.newvoice.mobicall.util.AutoResizeTextView
import com.balysv.materialmenu.MaterialMenuDrawable
import com.balysv.materialmenu.MaterialMenuView

class WebServicesActivity : OrientedActivity() {

    private lateinit var viewModel: WebServicesViewModel

    /**
     * Set by the timeout runnable and by SSL and main-frame errors, and read and cleared in
     * onPageFinished. This carries a failure from any callback to the one place that decides which
     * view is shown.
     */
    private var isError: Boolean = false


    /* timeout mechanism for child web pages to avoid infinite loading webView */
    private val mLoadingTimeoutHandler = Handler()
    /**
     * Runs LOADING_TIMEOUT_IN_MS (10000 ms) after a load starts, unless onPageFinished or
     * onDestroy removes it first. It marks the load failed and stops loading, so if onPageFinished
     * then runs, it shows the error view.
     */
    private val mLoadingTimeoutRunnable = Runnable {
        isError = true
        findViewById<WebView>(R.id.webServicesWebView).stopLoading()

        Toast.makeText(this, resources.getText(R.string.web_page_load_timeout), Toast.LENGTH_LONG).show()
    }

    fun showPage(webService: WebServicesViewModel.WebService) {
        Toast.makeText(this, "Connecting to: ${webService.title}", Toast.LENGTH_SHORT).show()

        loadUrlInWebView(webService.url())
    }

    fun showNoUrlsError() {
        Toast.makeText(this, R.string.no_url_provided, Toast.LENGTH_SHORT).show()
    }

    fun showNoAuthTokenError() {
        Toast.makeText(this, R.string.web_services_no_token, Toast.LENGTH_SHORT).show()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContentView(R.layout.web_services_layout)

        viewModel = ViewModelProviders.of(this).get(WebServicesViewModel::class.java)

        eventObserve(viewModel.showPageEvent, this::showPage)
        eventObserve(viewModel.showNoUrlsErrorEvent, this::showNoUrlsError)
        eventObserve(viewModel.showNoAuthTokenErrorEvent, this::showNoAuthTokenError)

        viewModel.startObservingWebServices()

        // Remote debugging of WebView contents is enabled only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        findViewById<WebView>(R.id.webServicesWebView).webViewClient = object : WebViewClient() {

            // on page load finished
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
                // The flag is copied before it is reset so the toast decision uses this load's
                // result. For example, after a timeout failed is true, so the error view is shown
                // and no "connected" toast appears.
                val failed = isError
                showErrorView(failed)
                isError = false
                mLoadingTimeoutHandler.removeCallbacks(mLoadingTimeoutRunnable)
                if (!failed) {
                    Toast.makeText(this@WebServicesActivity,
                            getString(R.string.toast_connected_to_web_service, viewModel.connectedWebService?.title),
                            Toast.LENGTH_SHORT).show()
                }
            }

            // The base WebViewClient implementation cancels the request, so the page is not loaded
            // over the faulty connection. The flag then makes onPageFinished show the error view.
            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                super.onReceivedSslError(view, handler, error)
                L.e(TAG, "SSL Error in WebServices")
                isError = true
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
                L.e(TAG, "Error in WebServices")
                // Only failures of the main frame count; a failing subresource such as an image
                // leaves the page shown.
                if (request.isForMainFrame) {
                    isError = true
                }
            }
        }

        findViewById<ImageButton>(R.id.btn_head_refresh).visible()
        findViewById<ImageButton>(R.id.btn_head_refresh).onClick {
            reload()
        }

        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            reload()
        }

        findViewById<AutoResizeTextView>(R.id.footer_title).text = resources.getString(R.string.menu_services)
        findViewById<View>(R.id.footer_title).visible()

        findViewById<MaterialMenuView>(R.id.btn_head_back).setIconState(MaterialMenuDrawable.IconState.X)

        findViewById<MaterialMenuView>(R.id.btn_head_back).onClick {
            onBackPressed()
        }

        /**
         * to display web content on device display
         * Enabling the JS to work on the web view screen
         */

        findViewById<WebView>(R.id.webServicesWebView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webServicesWebView).visibility = View.VISIBLE
        findViewById<WebView>(R.id.webServicesWebView).webChromeClient = WebChromeClient()
    }

    private fun reload() {
        // Asks the connected service for its url again through url(). If there is no connected
        // service, or its url function is absent or returns null, nothing loads and an error is
        // logged.
        viewModel.connectedWebService?.url?.invoke()?.let { url ->
            loadUrlInWebView(url)
        } ?: L.e("Can not reload: No connected service or no url in service")
    }

    private fun loadUrlInWebView(url: String?) {
        // Null or blank urls, such as whitespace only, are rejected before the timeout is armed,
        // so no timeout toast follows them.
        if (url == null || url.isBlank()) {
            L.e("Can not load empty url! Loading aborted.")
            return
        }
        // Any pending timeout from an earlier load is removed first, so only one is pending and it
        // is measured from this newest load.
        mLoadingTimeoutHandler.removeCallbacks(mLoadingTimeoutRunnable)
        mLoadingTimeoutHandler.postDelayed(mLoadingTimeoutRunnable, LOADING_TIMEOUT_IN_MS.toLong())

        if (!findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing) {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = true
        }

        /* load the url */
        findViewById<WebView>(R.id.webServicesWebView).loadUrl(url)

        // The error view is hidden at the start of each load so the WebView is visible while
        // loading; onPageFinished may show the error view again.
        showErrorView(false)
    }

    private fun showErrorView(enable: Boolean) {
        if (enable) {
            findViewById<View>(R.id.webpageLoadFailLn).visible()
            findViewById<WebView>(R.id.webServicesWebView).gone()
            /* clear history flag */
            findViewById<WebView>(R.id.webServicesWebView).clearHistory()
        } else {
            findViewById<View>(R.id.webpageLoadFailLn).gone()
            findViewById<WebView>(R.id.webServicesWebView).visible()
        }
    }

    /**
     * Back closes the activity directly rather than navigating the WebView's history.
     */
    override fun onBackPressed() {
        /* close activity */
        finish()
    }

    override fun onDestroy() {
        // Removing the pending timeout keeps it from running stopLoading and a toast after the
        // activity is destroyed.
        mLoadingTimeoutHandler.removeCallbacks(mLoadingTimeoutRunnable)
        super.onDestroy()
    }

    companion object {
        private const val LOADING_TIMEOUT_IN_MS = 10000
        private const val TAG = "MCALL"

        const val WEB_SERVICES_NAME_KEY = "webServicesName"
        const val WEB_SERVICES_URL_KEY = "webServicesUrl"
    }
}
