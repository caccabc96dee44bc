/*
 * Repository that coordinates the local and remote scan sources. save only writes to local
 * storage. fetch chains three steps: it loads everything stored locally, sends it to the server,
 * and clears local storage only after the send succeeds. When loading or sending fails, the stored
 * scans are left in place. Errors from the load or send step are forwarded unchanged to the
 * caller's FetchCallback.
 */
package f

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.scan.model.BeaconBatteryScanEntity

class ScanRepository internal constructor(
    private val remoteDataSource: RemoteDataSource,
    private val localDataSource: LocalDataSource
) {

    fun save(beaconBatteryScans: List<BeaconBatteryScanEntity>, callback: SaveCallback) {
        localDataSource.save(beaconBatteryScans, object : SaveCallback {
            override fun onError(error: DataError) {
                callback.onError(error)
            }

            override fun onSuccess() {
                callback.onSuccess()
            }
        })
    }

    fun fetch(callback: FetchCallback) {
        // An empty local store arrives here as onError, so nothing is sent and the caller sees
        // that DataError.
        localDataSource.load(object : LoadCallback<List<BeaconBatteryScanEntity>> {
            override fun onError(error: DataError) {
                callback.onError(error)
            }

            override fun onLoaded(data: List<BeaconBatteryScanEntity>) {
                remoteDataSource.send(data, object : RemoteCallback {
                    override fun onError(error: DataError) {
                        callback.onError(error)
                    }

                    override fun onSuccess() {
                        // Clearing happens only after the server accepted the data; the clear
                        // callback has no failure path, so callback.onSuccess always follows it.
                        localDataSource.clear(object : SuccessCallback{
                            override fun onSuccess() {
                                callback.onSuccess()
                            }
                        })
                    }
                })
            }
        })
    }
}
