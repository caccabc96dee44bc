/*
 * Converts stored asset entities into asset model objects: assets with their positions, zones with
 * their polygons and corners, zone alarms and zone alerts. Each single-item mapper builds the
 * parent model from its mapped children. Then, in an apply block, it points every child's
 * back-reference (zone, zonePolygon, asset or parent) at that new parent. The list mappers only
 * map element by element over these. Zone links carry the type string "Zone" and a scope of 0, and
 * every shown call to toAssetPosition passes 0.
 */
@file:JvmName("AssetMappings")

package lorrinex

import com.brinovo.android.backspin.assets.model.Asset
import com.brinovo.android.backspin.assets.model.AssetPosition
import com.brinovo.android.backspin.assets.model.AssetPositionZoneLink
import com.brinovo.android.backspin.assets.model.Zone
import com.brinovo.android.backspin.assets.model.ZoneAlarm
import com.brinovo.android.backspin.assets.model.ZoneAlarmZoneLink
import com.brinovo.android.backspin.assets.model.ZoneAlert
import com.brinovo.android.backspin.assets.model.ZoneAlertZoneLink
import com.brinovo.android.backspin.assets.model.ZonePolygon
import com.brinovo.android.backspin.assets.model.ZonePolygonCorner
import com.brinovo.android.backspin.data.entities.AssetEntity
import com.brinovo.android.backspin.data.entities.AssetPositionEntity
import com.brinovo.android.backspin.data.entities.AssetZoneAlarmEntity
import com.brinovo.android.backspin.data.entities.AssetZoneAlertEntity
import com.brinovo.android.backspin.data.entities.AssetZoneEntity
import com.brinovo.android.backspin.data.entities.AssetZonePolygonEntity

fun AssetZoneEntity.toZone(): Zone {
    return Zone(
        id,
        0,
        modifiedAt,
        name,
        polygons.map { it.toZonePolygon() }
    ).apply {
        // The back-links can only be set after construction, because the children need the
        // finished parent instance to point at.
        polygons.forEach {
            it.zone = this
        }
    }
}

fun List<AssetZoneEntity>.toZones(): List<Zone> {
    return map {
        it.toZone()
    }
}

fun List<AssetZoneAlertEntity>.toZoneAlerts(): List<ZoneAlert> {
    return map { it.toZoneAlert() }
}

fun List<AssetEntity>.toAssets(): List<Asset> {
    return map {
        it.toAsset()
    }
}

fun AssetZonePolygonEntity.toZonePolygon(): ZonePolygon {
    return ZonePolygon(
        levelNumber,
        corners.map {
            // Corners keep only latitude and longitude; any other corner data on the entity is
            // dropped.
            ZonePolygonCorner(it.latitude, it.longitude)
        }
    ).apply {
        corners.forEach {
            it.zonePolygon = this
        }
    }
}

fun AssetEntity.toAsset(): Asset {
    return Asset(
        id,
        0,
        modifiedAt,
        name,
        externalId,
        position?.toAssetPosition(0),
        customFields
    ).apply {
        // An asset without a position gets null here, and the safe call skips the back-link.
        position?.asset = this
    }
}

/**
 * scopeId is copied into every zone link; both callers in this file pass 0.
 */
fun AssetPositionEntity.toAssetPosition(scopeId: Int): AssetPosition {
    return AssetPosition(
        objectType,
        objectId,
        latitude,
        longitude,
        levelNumber,
        accuracy,
        timestamp,
        zones.map {
            // Each zone on the entity becomes one link that holds only that zone's id.
            AssetPositionZoneLink(
                it.id,
                "Zone",
                scopeId
            )
        }
    ).apply {
        zoneLinks.forEach {
            it.parent = this
        }
    }
}

fun AssetZoneAlarmEntity.toZoneAlarm(): ZoneAlarm {
    return ZoneAlarm(
        id.toString(),
        0,
        modifiedAt,
        assetId,
        active,
        trigger,
        zones.map {
            ZoneAlarmZoneLink(
                it.id,
                "Zone",
                0
            )
        }
    ).apply {
        zoneLinks.forEach {
            it.parent = this
        }
    }
}

fun AssetZoneAlertEntity.toZoneAlert(): ZoneAlert {
    // The alert model receives assetId both as its id and as its asset id.
    val id = assetId
    return ZoneAlert(
        id,
        assetId,
        timestamp,
        trigger,
        position.toAssetPosition(0),
        zones.map {
            ZoneAlertZoneLink(
                it.id,
                "Zone",
                0
            )
        }
    ).apply {
        zoneLinks.forEach {
            it.parent = this
        }
    }
}

fun List<AssetZoneAlarmEntity>.toZoneAlarms(): List<ZoneAlarm> {
    return map {
        it.toZoneAlarm()
    }
}
