/*
 * Fetches the crypto key container from the remote API and hands it, or an error, to a
 * DataCallback. fetchKeyContainer builds a GET request and passes it to
 * NetworkHelpers.executeRequest with one lambda per outcome: the first two report
 * SERVER_REQUEST_FAILED, the third NOT_AUTHORIZED, and the last parses the body with Gson.
 */
package selbetro

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.network.ACCOUNT_ID_PLACEHOLDER
import com.brinovo.android.backspin.common.network.APP_ID_PLACEHOLDER
import com.brinovo.android.backspin.common.network.BASE_URL_PLACEHOLDER
import com.brinovo.android.backspin.common.network.NetworkHelpers
import com.brinovo.android.backspin.data.entities.CryptoV2KeyContainerEntity
import com.google.gson.Gson
import datasource.DataCallback as Callback
import datasource.CryptoKeyRemoteSource as CryptoKeysSource
import okhttp3.OkHttpClient
import okhttp3.Request

class CryptoKeysRepository(
    private val clientBuilder: OkHttpClient.Builder,
    val gson: Gson
) : CryptoKeysSource {

    override fun fetchKeyContainer(callback: Callback<CryptoV2KeyContainerEntity>) {
        // The path uses ACCOUNT_ID_PLACEHOLDER in two segments and asks for keys with days=30.
        val request = Request.Builder()
            .url("$BASE_URL_PLACEHOLDER" +
                    "v2/$APP_ID_PLACEHOLDER/$ACCOUNT_ID_PLACEHOLDER/android/accounts/$ACCOUNT_ID_PLACEHOLDER/cryptov2keys?days=30")
            .get()
            .build()
        NetworkHelpers.executeRequest(
            clientBuilder.build(), request,
            { callback.onError(DataError.SERVER_REQUEST_FAILED) },
            { callback.onError(DataError.SERVER_REQUEST_FAILED) },
            { callback.onError(DataError.NOT_AUTHORIZED) },
            {
                val entity = gson.fromJson(it.charStream(), CryptoV2KeyContainerEntity::class.java)
                // If the JSON has no keys value, Gson leaves keys null, so it is replaced with an
                // empty list before onSuccess.
                if (entity.keys == null) entity.keys = emptyList()
                callback.onSuccess(entity)
            }
        )
    }

}
