/*
 * Local data source that reads, writes and clears scans through the DAO. It reports each result
 * synchronously through the given callback, mapping empty results to DataError values.
 */
package f

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.scan.model.BeaconBatteryScanEntity
import e.BeaconScanDao

class BeaconScanLocalDataSource(private val beaconScanDao: BeaconScanDao) : LocalDataSource {

    override fun save(beaconBatteryScans: List<BeaconBatteryScanEntity>, callback: SaveCallback) {
        val ids = beaconScanDao.insertScans(beaconBatteryScans)
        // An empty id array from the DAO is treated as a failed insert.
        if(ids.isNotEmpty()) {
            callback.onSuccess()
        } else {
            callback.onError(DataError.FAIL_TO_INSERT_BEACON_BATTERY_SCAN)
        }
    }

    override fun load(callback: LoadCallback<in List<BeaconBatteryScanEntity>>) {
        val scans = beaconScanDao.getScans()
        // An empty store is reported as an error rather than an empty list, so the repository's
        // fetch stops before sending anything.
        if (scans.isNotEmpty()) {
            callback.onLoaded(scans)
        } else {
            callback.onError(DataError.NO_LOCAL_BEACON_BATTERY_SCAN_FOUND)
        }
    }

    /**
     * Clear has no error path and reports success right after the DAO call returns.
     */
    override fun clear(callback: SuccessCallback) {
        beaconScanDao.clearScans()
        callback.onSuccess()
    }
}
