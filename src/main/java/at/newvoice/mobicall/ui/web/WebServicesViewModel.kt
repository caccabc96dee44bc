/*
 * Polls one or two web servers, whose addresses are stored in shared preferences, and tells the UI
 * through one-shot LiveData events which server's page to show. startObservingWebServices checks
 * the settings, seeds both availability subjects with false and starts one polling stream per
 * configured server. Each poll result goes to showPage, which updates that server's subject and
 * connectedWebService and decides whether to emit a page event. Every subscription lands in one
 * CompositeDisposable, which is cleared in onCleared.
 */
package at.newvoice.mobicall.ui.web

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import at.newvoice.mobicall.NApplication
import at.newvoice.mobicall.utils.Event
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

class WebServicesViewModel : ViewModel() {

    /**
     * Holds the server that the last page event pointed to, or null before any event; showPage
     * compares against it so a switch to MASTER or SUPERVISOR is announced once.
     */
    var connectedWebService: WebService? = null

    /**
     * url is a lambda, so the address, token and scheme are read again from preferences on every
     * poll and pick up changed settings.
     */
    enum class WebService(val title: String, val url: () -> String) {
        MASTER(
            "Master WebService",
            {
                // Calls the file-level createWebServiceUrl, because a nested enum has no view
                // model instance to call the member copy on.
                createWebServiceUrl(
                    NApplication.getApplicationSharedPreferences().getString("webServerIp", "")
                )
            }),
        SUPERVISOR(
            "Supervisor WebService",
            {
                createWebServiceUrl(
                    NApplication.getApplicationSharedPreferences().getString("webServerSecondaryIp", "")
                )
            })
    }

    /**
     * Empty until startObservingWebServices seeds it with false; showPage reads value to decide
     * whether the other server should take over.
     */
    private var isMasterAvailable: BehaviorSubject<Boolean> = BehaviorSubject.create()
    private var isSupervisorAvailable: BehaviorSubject<Boolean> = BehaviorSubject.create()

    private val compositeDisposable = CompositeDisposable()
    private fun collect(disposable: Disposable) {
        compositeDisposable.add(disposable)
    }

    private val _showPage = MutableLiveData<Event<WebService>>()
    private val _showNoUrlsError = MutableLiveData<Event<Unit>>()
    private val _showNoAuthTokenError = MutableLiveData<Event<Unit>>()

    val showPageEvent: LiveData<Event<WebService>> = _showPage
    val showNoUrlsErrorEvent: LiveData<Event<Unit>> = _showNoUrlsError
    val showNoAuthTokenErrorEvent: LiveData<Event<Unit>> = _showNoAuthTokenError

    /**
     * startWith(0) adds an immediate tick before the 10-second interval, and map turns the ticks
     * into 1, 1, 2, 3 and so on; the values are ignored and only the timing matters. Each
     * subscriber gets its own timer, and doOnSubscribe registers it for clearing.
     */
    private val locationInterval = Observable.interval(10, TimeUnit.SECONDS).startWith(0).map { it + 1 }
        .doOnSubscribe { compositeDisposable.add(it) }

    override fun onCleared() {
        compositeDisposable.clear()
    }

    /**
     * Starts polling the configured web services, or reports missing URLs or a missing auth token.
     */
    fun startObservingWebServices() {
        val masterIp = NApplication.getApplicationSharedPreferences().getString("webServerIp", "")
        val supervisorIp = NApplication.getApplicationSharedPreferences().getString("webServerSecondaryIp", "")
        if (masterIp.isNullOrBlank() && supervisorIp.isNullOrBlank()) {
            _showNoUrlsError.value = Event(Unit)
            return
        }
        val authToken = NApplication.getApplicationSharedPreferences().getString("nvweb_auth_token","")
        // Only an empty string stops here; a null token passes this check.
        if (authToken?.isEmpty() == true) {
            _showNoAuthTokenError.value = Event(Unit)
            return
        }
        // Seeding false matters when only the supervisor is configured: isMasterAvailable then
        // stays false, so the supervisor's first success satisfies the == false check in showPage.
        isMasterAvailable.onNext(false)
        isSupervisorAvailable.onNext(false)
        if (!masterIp.isNullOrBlank()) observePageStatus(WebService.MASTER)
        if (!supervisorIp.isNullOrBlank()) observePageStatus(WebService.SUPERVISOR)
    }

    private fun observePageStatus(webservice: WebService) {
        locationInterval
            .subscribeOn(Schedulers.io())
            .flatMapSingle { Single.defer { pingUrl(webservice.url()) }.onErrorReturnItem(false) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = {
                showPage(webservice, error = true)
            }, onNext = {
                showPage(webservice, error = !it)
            }).also { collect(it) }
    }

    /**
     * Trace: if master fails while the supervisor subject is true, SUPERVISOR is emitted. When
     * master later answers, connectedWebService is SUPERVISOR, so MASTER is emitted and becomes
     * connected.
     */
    private fun showPage(webservice: WebService, error: Boolean) {
        when (webservice) {
            WebService.MASTER -> {
                isMasterAvailable.onNext(!error)
                if (error) {
                    if (isSupervisorAvailable.value == true) {
                        _showPage.value = Event(WebService.SUPERVISOR)
                        connectedWebService = WebService.SUPERVISOR
                    }
                } else {
                    // Despite its name, changed is true when MASTER was already connected, and
                    // then no new event is sent.
                    val changed = connectedWebService == WebService.MASTER
                    connectedWebService = WebService.MASTER
                    if (!changed) _showPage.value = Event(WebService.MASTER)
                }
            }
            WebService.SUPERVISOR -> {
                isSupervisorAvailable.onNext(!error)
                // A healthy supervisor only takes over while master is known to be down; while
                // master is up, its results change nothing but its subject.
                if (!error && isMasterAvailable.value == false) {
                    if (connectedWebService != WebService.SUPERVISOR) _showPage.value =
                        Event(WebService.SUPERVISOR)
                    connectedWebService = WebService.SUPERVISOR
                }
            }
        }
    }

    /**
     * Only an exact 200 counts as available, and every other code becomes an error. The response
     * code is read before disconnect in finally.
     */
    private fun pingUrl(url: String): Single<Boolean> {
        val connection: HttpURLConnection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 30000
        val responseCode = try {
            connection.connect()
            connection.responseCode
        } finally {
            connection.disconnect()
        }
        return if (responseCode == 200) Single.just(true) else Single.error(Throwable("Page not available"))
    }

    fun createWebServiceUrl(settingsUrl: String?): String {
        val authToken = NApplication.getApplicationSharedPreferences().getString("nvweb_auth_token","")

        val webServerUrl = if (settingsUrl != null) {
            if (settingsUrl.contains("http://")) settingsUrl.replace("http://","") else {
                if (settingsUrl.contains("https://")) settingsUrl.replace("https://","") else settingsUrl
            }
        } else settingsUrl

        // The token is appended as the jwt query parameter without encoding.
        var url = "http://" + webServerUrl +
                "/index.php?nav=shifts_simple&embedded=1&jwt=${authToken}"

        if (NApplication.getApplicationSharedPreferences().getBoolean("useWebHTTPS", false)) {
            url = "https://" + webServerUrl +
                    "/index.php?nav=shifts_simple&embedded=1&jwt=${authToken}"
        }
        return url
    }
}

/**
 * Same logic as the member function, kept at file level so the enum lambdas can call it.
 */
private fun createWebServiceUrl(settingsUrl: String?): String {
    val authToken = NApplication.getApplicationSharedPreferences().getString("nvweb_auth_token","")

    val webServerUrl = if (settingsUrl != null) {
        if (settingsUrl.contains("http://")) settingsUrl.replace("http://","") else {
            if (settingsUrl.contains("https://")) settingsUrl.replace("https://","") else settingsUrl
        }
    } else settingsUrl

    var url = "http://" + webServerUrl +
            "/index.php?nav=shifts_simple&embedded=1&jwt=${authToken}"

    if (NApplication.getApplicationSharedPreferences().getBoolean("useWebHTTPS", false)) {
        url = "https://" + webServerUrl +
                "/index.php?nav=shifts_simple&embedded=1&jwt=${authToken}"
    }
    return url
}
