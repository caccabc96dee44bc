/*
 * Asset tracking data contract covering assets, zones, zone alerts, zone alarms and asset
 * positions, mostly keyed by root venue id. Reads and saves report through DataCallback or
 * CompletionCallback, while the clear and delete calls take no callback and report nothing.
 * ZoneSource reads take a user token, apart from getZones; AssetActions repeats those reads
 * without a token and adds saving, clearing and deleting.
 */
package datasource

import com.brinovo.android.backspin.data.entities.AssetEntity
import com.brinovo.android.backspin.data.entities.AssetPositionEntity
import com.brinovo.android.backspin.data.entities.AssetZoneAlarmEntity
import com.brinovo.android.backspin.data.entities.AssetZoneAlertEntity
import com.brinovo.android.backspin.data.entities.AssetZoneEntity

interface AssetRepository {
    interface ZoneSource {
        fun getAssets(userToken: String, rootVenueId: Int, callback: DataCallback<List<AssetEntity>>)
        fun getAssetsByExternalIds(userToken: String, rootVenueId: Int, externalIds: List<String>, callback: DataCallback<List<AssetEntity>>)
        fun getZoneAlerts(userToken: String, rootVenueId: Int, callback: DataCallback<List<AssetZoneAlertEntity>>)
        fun getZoneAlarms(userToken: String, rootVenueId: Int, assetIds: List<String>, callback: DataCallback<List<AssetZoneAlarmEntity>>)
        fun getZones(rootVenueId: Int, callback: DataCallback<List<AssetZoneEntity>>)
    }

    /**
     * Several reads come in two overloads: a root venue id returns everything for that venue,
     * while a list of asset ids narrows to those assets; clearAlarmCache likewise clears all or
     * only the given ids.
     */
    interface AssetActions {
        fun clear()
        fun clearAssetCache()
        fun clearAlarmCache()
        fun clearAlarmCache(assetIds: List<String>)
        fun saveZones(zones: List<AssetZoneEntity>, callback: CompletionCallback)
        fun clearZones()
        fun getZones(rootVenueId: Int, callback: DataCallback<List<AssetZoneEntity>>)
        fun getAssetsByExternalIds(rootVenueId: Int, externalIds: List<String>, callback: DataCallback<List<AssetEntity>>)
        fun getAsset(assetId: String, callback: DataCallback<AssetEntity>)
        fun deleteAssets(assetIds: List<String>)
        fun saveZoneAlarms(zoneAlarms: List<AssetZoneAlarmEntity>, callback: CompletionCallback)
        fun getZoneAlarms(assetIds: List<String>, callback: DataCallback<List<AssetZoneAlarmEntity>>)
        fun getAssets(rootVenueId: Int, callback: DataCallback<List<AssetEntity>>)
        fun saveZoneAlerts(zoneAlerts: List<AssetZoneAlertEntity>, callback: CompletionCallback)
        fun clearZoneAlerts()
        fun getZoneAlarms(rootVenueId: Int, callback: DataCallback<List<AssetZoneAlarmEntity>>)
        fun savePosition(assetId: String, position: AssetPositionEntity, callback: CompletionCallback)
        fun saveAssets(assets: List<AssetEntity>, callback: CompletionCallback)
        fun getZoneAlerts(assetIds: List<String>, callback: DataCallback<List<AssetZoneAlertEntity>>)
        fun getZoneAlerts(rootVenueId: Int, callback: DataCallback<List<AssetZoneAlertEntity>>)
    }

    /**
     * Fetch with a user token and a force flag whose effect is set by the implementation.
     */
    fun fetchAssets(force: Boolean, userToken: String, rootVenueId: Int, callback: DataCallback<List<AssetEntity>>)
    /**
     * Same fetch, narrowed to the given external ids.
     */
    fun fetchAssets(force: Boolean, userToken: String, rootVenueId: Int, externalIds: List<String>, callback: DataCallback<List<AssetEntity>>)
}
