/*
 * Fetches root venues for a language and a modifiedAt value from the remote API and delivers them
 * to a DataCallback. fetchRootVenues builds a GET URL and runs it through
 * NetworkHelpers.executeRequest. The first two failure lambdas report SERVER_REQUEST_FAILED and
 * the third reports NOT_AUTHORIZED. A successful body is decoded with Gson into RootVenues.
 */
package selbetro

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.network.ACCOUNT_ID_PLACEHOLDER
import com.brinovo.android.backspin.common.network.APP_ID_PLACEHOLDER
import com.brinovo.android.backspin.common.network.BASE_URL_PLACEHOLDER
import com.brinovo.android.backspin.common.network.LANGUAGE_PLACEHOLDER
import com.brinovo.android.backspin.common.network.NetworkHelpers
import com.brinovo.android.backspin.data.entities.RootVenues
import com.google.gson.Gson
import datasource.DataCallback as Callback
import datasource.RootVenueRemoteSource as RootVenuesSource
import okhttp3.OkHttpClient
import okhttp3.Request

class RootVenuesRepository(
    private val clientBuilder: OkHttpClient.Builder,
    val gson: Gson
) : RootVenuesSource {
    override fun fetchRootVenues(
        lastModified: String,
        callback: Callback<RootVenues>
    ) {
        // LANGUAGE_PLACEHOLDER ends the path, and lastModified becomes the modifiedAt query value,
        // so "X" yields ".../rootvenues/<language>?modifiedAt=X".
        val request = Request.Builder()
            .url("$BASE_URL_PLACEHOLDER" +
                    "v2/$APP_ID_PLACEHOLDER/$ACCOUNT_ID_PLACEHOLDER" +
                    "/android" +
                    "/rootvenues" +
                    "/$LANGUAGE_PLACEHOLDER" +
                    "?modifiedAt=$lastModified")
            .get()
            .build()
        NetworkHelpers.executeRequest(
            clientBuilder.build(),
            request,
            { callback.onError(DataError.SERVER_REQUEST_FAILED) },
            { callback.onError(DataError.SERVER_REQUEST_FAILED) },
            { callback.onError(DataError.NOT_AUTHORIZED) },
            {
                // Unlike the key container, the parsed object is passed on without defaults, so
                // fields absent from the JSON stay as Gson left them.
                val rootVenues = gson.fromJson(it.charStream(), RootVenues::class.java)
                callback.onSuccess(rootVenues)
            }
        )
    }
}
