/*
 * Declares storage operations for assets and three related kinds of record: zones, zone alerts and
 * zone alarms. Reads are keyed either by a root venue id or by a list of asset ids. Assets and
 * zone alarms can be deleted by asset ids as well as all at once, while zones and zone alerts have
 * only an all-rows delete. Each bulk insert returns a LongArray.
 */
package dao

import com.brinovo.android.backspin.data.entities.AssetEntity
import com.brinovo.android.backspin.data.entities.AssetPositionEntity
import com.brinovo.android.backspin.data.entities.AssetZoneAlarmEntity
import com.brinovo.android.backspin.data.entities.AssetZoneAlertEntity
import com.brinovo.android.backspin.data.entities.AssetZoneEntity

interface AssetDao {

    fun updatePosition(id : String, position : AssetPositionEntity) : Int

    /**
     * Unlike the list getters, the declared return type is non-nullable, so a caller gets no null
     * to test for an unknown id.
     */
    fun getAsset(id : String) : AssetEntity

    fun getZones(rootVenueId: Int): List<AssetZoneEntity>

    fun getAssets(rootVenueId: Int, externalIds: List<String>): List<AssetEntity>

    fun deleteAssets()

    fun deleteAssetsByIds(assetIds: List<String>)

    fun getZoneAlerts(rootVenueId : Int): List<AssetZoneAlertEntity>

    fun getZoneAlarmsByAssetIds(assetIds: List<String>): List<AssetZoneAlarmEntity>

    fun deleteZoneAlerts()

    fun getAssetsForRootVenue(rootVenueId : Int): List<AssetEntity>

    fun deleteZones()

    fun insertZoneAlerts(zoneAlerts: List<AssetZoneAlertEntity>): LongArray

    fun insertZoneAlarms(zoneAlarms: List<AssetZoneAlarmEntity>): LongArray

    fun getZoneAlarms(rootVenueId: Int): List<AssetZoneAlarmEntity>

    fun deleteZoneAlarms()

    fun deleteZoneAlarmsByAssetIds(assetIds: List<String>)

    fun insertZones(zones: List<AssetZoneEntity>): LongArray

    fun insertAssets(assets: List<AssetEntity>): LongArray

    fun getZoneAlertsByAssetIds(assetIds: List<String>) : List<AssetZoneAlertEntity>

}
