package calnemex

import com.brinovo.android.backspin.data.entities.RootScopeData

import datasource.CompletionCallback
import repository.RootScopeRepository

/** Stores the beacons of [data]; calls the given finish on success, passes errors to [callback]. */
class BeaconsFetch(
    private val owner: RootScopeRepository,
    private val code: Int,
    private val data: RootScopeData,
    private val callback: CompletionCallback
) : (() -> Unit) -> Unit {
    override fun invoke(finish: () -> Unit) {
        // A null data.beacons throws NullPointerException before saveBeacons is called; finish is
        // reached only through BeaconsCallback.onSuccess.
        owner.beaconLocalDataSource.saveBeacons(
            code,
            data.beacons!!,
            BeaconsCallback(finish, callback)
        )
    }
}
