package calnemex

import com.brinovo.android.backspin.data.entities.RootScopeData

import datasource.CompletionCallback

/** Stores the beacons of [data]; calls the given finish on success, passes errors to [callback]. */
class BeaconsFetch(
    private val owner: durotar_2,
    private val code: Int,
    private val data: RootScopeData,
    private val callback: CompletionCallback
) : (() -> Unit) -> Unit {
    override fun invoke(finish: () -> Unit) {
        // A null data.beacons throws NullPointerException before arthas is called; finish is
        // reached only through BeaconsCallback.onSuccess.
        owner.beacons.arthas(
            code,
            data.beacons!!,
            BeaconsCallback(finish, callback)
        )
    }
}
