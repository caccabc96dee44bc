package calnemex

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.data.entities.Beacons
import datasource.DataCallback as Callback

/**
 * Callback on [Beacons] fetching
 */
class BeaconsForwarder(
    private val callback: Callback<in Beacons>
) : Callback<Beacons> {

    /**
     * Called on fetch success.
     * @param beacons fetched [Beacons]
     */
    override fun onSuccess(beacons: Beacons) {
        // The callback is declared with `in`, so a callback for any supertype of Beacons can
        // receive this.
        callback.onSuccess(beacons)
    }

    /**
     * Called on fetch error. Pass the error to the caller.
     * @param error the error occurred
     */
    override fun onError(error: DataError) {
        // The error is passed on unchanged, with no retry.
        callback.onError(error)
    }
}
