/*
 * Fetches asset, zone, alert and alarm lists for one root venue over HTTP and delivers them
 * through a DataCallback. Every method follows the same path: it builds a v2 URL from the shared
 * placeholder constants and the venue id, builds a GET request, and hands it to
 * NetworkHelpers.executeRequest on a client freshly built from the injected builder. The three
 * error lambdas are passed in a fixed order (SERVER_REQUEST_FAILED, SERVER_REQUEST_FAILED,
 * NOT_AUTHORIZED). The success lambda reads the body through Gson into an AssetEntityItems
 * wrapper, stamps the venue id on each dto, and passes the dtos list on.
 */
package selbetro

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.log.Logger
import com.brinovo.android.backspin.common.network.ACCOUNT_ID_PLACEHOLDER
import com.brinovo.android.backspin.common.network.APP_ID_PLACEHOLDER
import com.brinovo.android.backspin.common.network.BASE_URL_PLACEHOLDER
import com.brinovo.android.backspin.common.network.LANGUAGE_PLACEHOLDER
import com.brinovo.android.backspin.common.network.NetworkHelpers
import com.brinovo.android.backspin.data.entities.AssetEntity
import com.brinovo.android.backspin.data.entities.AssetEntityItems
import com.brinovo.android.backspin.data.entities.AssetZoneAlarmEntity
import com.brinovo.android.backspin.data.entities.AssetZoneAlertEntity
import com.brinovo.android.backspin.data.entities.AssetZoneEntity
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import datasource.DataCallback
import datasource.AssetRepository
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Implements AssetRepository.ZoneSource. The Gson instance both parses responses and, in
 * getAssetsByExternalIds, serialises the id filter into the query string.
 */
internal class AssetApiImpl(
    private val clientBuilder: OkHttpClient.Builder,
    private val gson: Gson) : AssetRepository.ZoneSource {

    override fun getAssetsByExternalIds(
            userToken: String,
            venueId: Int,
            externalIds: List<String>,
            callback: DataCallback<List<AssetEntity>>) {

        // For venueId 12 this yields
        // "<base>v2/<app>/<account>/android/accounts/<account>/rootvenues/12/assets/by-external-ids/<language>".
        // The account placeholder appears twice. The string is a var so that the optional query
        // can be appended.
        var activationRequestUrl = "${BASE_URL_PLACEHOLDER}v2/".plus("$APP_ID_PLACEHOLDER/")
                .plus("$ACCOUNT_ID_PLACEHOLDER/android/accounts/").plus(ACCOUNT_ID_PLACEHOLDER)
                .plus("/rootvenues/$venueId/assets/by-external-ids/")
                .plus(LANGUAGE_PLACEHOLDER)

        if (externalIds.isNotEmpty()) {

            // The ids go in as a JSON array, so ["a","b"] yields ?external-asset-ids=["a","b"]. An
            // empty list adds no query at all, and the unfiltered endpoint is called.
            activationRequestUrl += "?external-asset-ids=" + gson.toJson(externalIds)
        }

        val activateRequest = Request.Builder()
                .url(activationRequestUrl)
                .header("x-brinovo-user-token", userToken)
                .get()
                .build()

        // Calling clientBuilder.build() on each request means any change made to the shared
        // builder applies to later calls. The lambdas are positional, so their order must match
        // what executeRequest expects.
        NetworkHelpers.executeRequest(
                clientBuilder.build(),
                activateRequest,
                { callback.onError(DataError.SERVER_REQUEST_FAILED) },
                { callback.onError(DataError.SERVER_REQUEST_FAILED) },
                { callback.onError(DataError.NOT_AUTHORIZED) },
                { response ->
                    val assetsWrapper = gson.fromJson<AssetEntityItems<AssetEntity>>(response.charStream(), object : TypeToken<AssetEntityItems<AssetEntity>>() {}.type)
                    // Overwrites whatever Gson parsed for rootVenueId with the venue id from the
                    // request path. Each dto therefore records the root venue it was fetched for.
                    assetsWrapper.dtos.forEach {
                        it.rootVenueId = venueId
                    }
                    callback.onSuccess(assetsWrapper.dtos)
                }
        )
    }

    /**
     * Same flow as the asset calls, but it takes no user token and returns AssetZoneEntity items.
     */
    override fun getZones(
            venueId: Int,
            callback: DataCallback<List<AssetZoneEntity>>) {

        val activationRequestUrl = "${BASE_URL_PLACEHOLDER}v2/".plus("$APP_ID_PLACEHOLDER/")
                .plus("$ACCOUNT_ID_PLACEHOLDER/android/accounts/").plus(ACCOUNT_ID_PLACEHOLDER)
                .plus("/rootvenues/$venueId/zones/")
                .plus(LANGUAGE_PLACEHOLDER)

        // This is the only request here sent without the x-brinovo-user-token header, because
        // getZones takes no user token.
        val activateRequest = Request.Builder()
                .url(activationRequestUrl)
                .get()
                .build()

        // A NOT_AUTHORIZED error can still reach the callback here, even though no token header is
        // sent.
        NetworkHelpers.executeRequest(
                clientBuilder.build(),
                activateRequest,
                { callback.onError(DataError.SERVER_REQUEST_FAILED) },
                { callback.onError(DataError.SERVER_REQUEST_FAILED) },
                { callback.onError(DataError.NOT_AUTHORIZED) },
                { response ->
                    val assetsWrapper = gson.fromJson<AssetEntityItems<AssetZoneEntity>>(response.charStream(), object : TypeToken<AssetEntityItems<AssetZoneEntity>>() {}.type)
                    // Zones get the same venue-id stamping as assets, so callers can group them by
                    // root venue.
                    assetsWrapper.dtos.forEach {
                        it.rootVenueId = venueId
                    }
                    callback.onSuccess(assetsWrapper.dtos)
                }
        )
    }

    /**
     * Unfiltered variant of getAssetsByExternalIds: same path minus the "by-external-ids/"
     * segment, with no query string.
     */
    override fun getAssets(
                    userToken: String,
                    venueId: Int,
                    callback: DataCallback<List<AssetEntity>>) {

        val activationRequestUrl = "${BASE_URL_PLACEHOLDER}v2/".plus("$APP_ID_PLACEHOLDER/")
                .plus("$ACCOUNT_ID_PLACEHOLDER/android/accounts/").plus(ACCOUNT_ID_PLACEHOLDER)
                .plus("/rootvenues/$venueId/assets/")
                .plus(LANGUAGE_PLACEHOLDER)

        val activateRequest = Request.Builder()
                .url(activationRequestUrl)
                .header("x-brinovo-user-token", userToken)
                .get()
                .build()

        // The success handler parses the same AssetEntityItems<AssetEntity> shape as
        // getAssetsByExternalIds, so both callers receive the same list type.
        NetworkHelpers.executeRequest(
                clientBuilder.build(),
                activateRequest,
                { callback.onError(DataError.SERVER_REQUEST_FAILED) },
                { callback.onError(DataError.SERVER_REQUEST_FAILED) },
                { callback.onError(DataError.NOT_AUTHORIZED) },
                { response ->
                    val assetsWrapper = gson.fromJson<AssetEntityItems<AssetEntity>>(response.charStream(), object : TypeToken<AssetEntityItems<AssetEntity>>() {}.type)
                    assetsWrapper.dtos.forEach {
                        it.rootVenueId = venueId
                    }
                    callback.onSuccess(assetsWrapper.dtos)
                }
        )
    }

    /**
     * Fetches the venue's asset alerts from the "assetalerts/" endpoint and parses them as
     * AssetZoneAlertEntity.
     */
    override fun getZoneAlerts(
            userToken: String,
            venueId: Int,
            callback: DataCallback<List<AssetZoneAlertEntity>>) {

        val activationRequestUrl = "${BASE_URL_PLACEHOLDER}v2/".plus("$APP_ID_PLACEHOLDER/")
                .plus("$ACCOUNT_ID_PLACEHOLDER/android/accounts/").plus(ACCOUNT_ID_PLACEHOLDER)
                .plus("/rootvenues/$venueId/assetalerts/")
                .plus(LANGUAGE_PLACEHOLDER)

        val activateRequest = Request.Builder()
                .url(activationRequestUrl)
                .header("x-brinovo-user-token", userToken)
                .get()
                .build()

        NetworkHelpers.executeRequest(
                clientBuilder.build(),
                activateRequest,
                { callback.onError(DataError.SERVER_REQUEST_FAILED) },
                { callback.onError(DataError.SERVER_REQUEST_FAILED) },
                { callback.onError(DataError.NOT_AUTHORIZED) },
                { response ->
                    val assetAlertsWrapper = gson.fromJson<AssetEntityItems<AssetZoneAlertEntity>>(response.charStream(), object : TypeToken<AssetEntityItems<AssetZoneAlertEntity>>() {}.type)
                    // Each alert is stamped with the requested venue id before the list is handed
                    // over.
                    assetAlertsWrapper.dtos.forEach {
                        it.rootVenueId = venueId
                    }
                    callback.onSuccess(assetAlertsWrapper.dtos)
                }
        )
    }

    /**
     * Fetches zone alarms for the given assets. Unlike the external-id lookup, the asset ids are
     * sent as a comma-separated list rather than as JSON.
     */
    override fun getZoneAlarms(
            userToken: String,
            venueId: Int,
            assetIds: List<String>,
            callback: DataCallback<List<AssetZoneAlarmEntity>>) {

        var activationRequestUrl = "${BASE_URL_PLACEHOLDER}v2/".plus("$APP_ID_PLACEHOLDER/")
                .plus("$ACCOUNT_ID_PLACEHOLDER/android/accounts/").plus(ACCOUNT_ID_PLACEHOLDER)
                .plus("/rootvenues/$venueId/assetszonealarms/")
                .plus(LANGUAGE_PLACEHOLDER)

        if (assetIds.isNotEmpty()) {

            // For ["7","9"] this appends ?assetids=7,9. The ids are joined as given, without any
            // quoting or escaping here.
            activationRequestUrl += "?assetids="+assetIds.joinToString(separator = ",")
        } else {

            // An empty list only logs a warning. The request is still sent to the bare endpoint
            // with no assetids query, and the callback receives whatever the server returns.
            Logger.Network.w("get zone alarms needs assets ids for request")
        }

        val activateRequest = Request.Builder()
                .url(activationRequestUrl)
                .header("x-brinovo-user-token", userToken)
                .get()
                .build()

        NetworkHelpers.executeRequest(
                clientBuilder.build(),
                activateRequest,
                { callback.onError(DataError.SERVER_REQUEST_FAILED) },
                { callback.onError(DataError.SERVER_REQUEST_FAILED) },
                { callback.onError(DataError.NOT_AUTHORIZED) },
                { response ->
                    val zoneAlarmsWrapper = gson.fromJson<AssetEntityItems<AssetZoneAlarmEntity>>(response.charStream(), object : TypeToken<AssetEntityItems<AssetZoneAlarmEntity>>() {}.type)
                    // Alarms are stamped with the venue id like every other result type in this
                    // class, before onSuccess receives the list.
                    zoneAlarmsWrapper.dtos.forEach {
                        it.rootVenueId = venueId
                    }
                    callback.onSuccess(zoneAlarmsWrapper.dtos)
                }
        )
    }
}
