/*
 * Stores assets, zones, zone alerts and zone alarms in a local database through the DAO,
 * implementing the asset actions the repository expects. Each save turns the DAO's result into a
 * success or a specific DataError. Every list read reports success with whatever the DAO returns,
 * even an empty list; getAsset is the only read that can fail, when the DAO finds no asset. clear
 * also removes a token entry from shared preferences before wiping all four tables, while the
 * other clear and delete methods target one table or a set of ids.
 */
package obridex

import android.content.SharedPreferences
import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.data.entities.AssetEntity
import com.brinovo.android.backspin.data.entities.AssetPositionEntity
import com.brinovo.android.backspin.data.entities.AssetZoneAlarmEntity
import com.brinovo.android.backspin.data.entities.AssetZoneAlertEntity
import com.brinovo.android.backspin.data.entities.AssetZoneEntity
import datasource.AssetRepository
import datasource.DataCallback as Callback
import datasource.CompletionCallback
import dao.AssetDao

class AssetLocalDataSource(
    private val assetDao: AssetDao,
    private val sharedPreferences: SharedPreferences

) : AssetRepository.AssetActions {

    override fun saveZoneAlarms(zoneAlarms: List<AssetZoneAlarmEntity>, callback: CompletionCallback) {
        // Success rests only on the DAO returning a non-empty list; its size is not compared with
        // the input list, and the same rule applies to the other list saves below.
        val result = assetDao.insertZoneAlarms(zoneAlarms)
        if (result.isNotEmpty()) {
            callback.onSuccess()
        } else {
            callback.onError(DataError.FAIL_TO_INSERT_ZONE_ALARMS)
        }
    }

    override fun saveAssets(assets: List<AssetEntity>, callback: CompletionCallback) {
        val result = assetDao.insertAssets(assets)
        if (result.isNotEmpty()) {
            callback.onSuccess()
        } else {
            callback.onError(DataError.FAIL_TO_INSERT_ASSETS)
        }
    }

    override fun saveZoneAlerts(zoneAlerts: List<AssetZoneAlertEntity>, callback: CompletionCallback) {
        val result = assetDao.insertZoneAlerts(zoneAlerts)
        if (result.isNotEmpty()) {
            callback.onSuccess()
        } else {
            callback.onError(DataError.FAIL_TO_INSERT_ZONE_ALERTS)
        }
    }

    override fun saveZones(zones: List<AssetZoneEntity>, callback: CompletionCallback) {
        val result = assetDao.insertZones(zones)
        if (result.isNotEmpty()) {
            callback.onSuccess()
        } else {
            callback.onError(DataError.FAIL_TO_INSERT_ZONES)
        }

    }

    override fun savePosition(assetId: String, position: AssetPositionEntity, callback: CompletionCallback) {
        // Exactly one updated row counts as success; any other count, such as 0, reports
        // FAIL_TO_UPDATE_POSITION.
        val result = assetDao.updatePosition(assetId, position)
        if (result == 1) {
            callback.onSuccess()
        } else {
            callback.onError(DataError.FAIL_TO_UPDATE_POSITION)
        }

    }

    override fun getZoneAlarms(rootVenueId: Int, callback: Callback<List<AssetZoneAlarmEntity>>) {
        // Reads never fail here: an empty list from the DAO is still passed to onSuccess.
        callback.onSuccess(assetDao.getZoneAlarms(rootVenueId))
    }

    override fun getAssets(rootVenueId: Int, callback: Callback<List<AssetEntity>>) {
        callback.onSuccess(assetDao.getAssetsForRootVenue(rootVenueId))
    }


    override fun getZoneAlerts(rootVenueId: Int, callback: Callback<List<AssetZoneAlertEntity>>) {
        callback.onSuccess(assetDao.getZoneAlerts(rootVenueId))
    }

    /**
     * Overload of the per-venue getZoneAlarms that selects alarms by asset ids instead of by root
     * venue.
     */
    override fun getZoneAlarms(assetIds: List<String>, callback: Callback<List<AssetZoneAlarmEntity>>) {
        callback.onSuccess(assetDao.getZoneAlarmsByAssetIds(assetIds))
    }

    override fun clear() {
        // commit() writes the removal synchronously; its boolean result is ignored.
        sharedPreferences.edit().remove("bckspn_usertoken").commit()
        assetDao.deleteZoneAlerts()
        assetDao.deleteZones()
        assetDao.deleteZoneAlarms()
        assetDao.deleteAssets()
    }

    override fun clearZones() {
        assetDao.deleteZones()
    }

    override fun getZones(rootVenueId: Int, callback: Callback<List<AssetZoneEntity>>) {
        callback.onSuccess(assetDao.getZones(rootVenueId))
    }

    override fun getAsset(assetId: String, callback: Callback<AssetEntity>) {
        // let returns Unit, so onError runs only when the DAO returns null for this id.
        assetDao.getAsset(assetId)?.let {
            callback.onSuccess(it)
        } ?: callback.onError(DataError.NO_LOCAL_ASSET_FOUND)
    }

    override fun getAssetsByExternalIds(
        rootVenueId: Int, externalIds: List<String>,
        callback: Callback<List<AssetEntity>>
    ) {
        // Matches assets by external id within one root venue, whereas deleteAssets takes asset
        // ids.
        callback.onSuccess(assetDao.getAssets(rootVenueId, externalIds))
    }

    override fun getZoneAlerts(assetIds: List<String>, callback: Callback<List<AssetZoneAlertEntity>>) {
        callback.onSuccess(assetDao.getZoneAlertsByAssetIds(assetIds))
    }

    override fun clearAlarmCache() {
        assetDao.deleteZoneAlarms()
    }

    /**
     * Unlike the no-argument clearAlarmCache, this removes only the alarms of the listed assets.
     */
    override fun clearAlarmCache(assetIds: List<String>) {
        assetDao.deleteZoneAlarmsByAssetIds(assetIds)
    }

    override fun clearAssetCache() {
        assetDao.deleteAssets()
    }

    override fun clearZoneAlerts() {
        assetDao.deleteZoneAlerts()
    }

    override fun deleteAssets(assetIds: List<String>) {
        assetDao.deleteAssetsByIds(assetIds)
    }
}
