package com.brinovo.android.backspin.position.model

import com.brinovo.android.backspin.common.log.Logger
import com.brinovo.android.backspin.common.model.position.IndoorLocation
import com.brinovo.android.backspin.common.model.position.LatLng
import com.brinovo.android.backspin.common.model.position.WorldMapPoint
import com.brinovo.android.backspin.common.utils.MapPointUtil
import com.brinovo.android.backspin.common.utils.MapUtil
import com.brinovo.android.backspin.scan.model.BeaconScanResult
import java.net.MalformedURLException
import java.net.URL
import draralia.WeightedCalculator
import kotlin.math.max
import kotlin.math.min

/**
 * [PositionZoneFiltering] is responsible for filtering [Position]s and scanned beacons. Therefore [PositionFilterZone]s are necessary.
 *
 * [beaconZoneInsideHistory] and [positionZoneInsideHistory] are used by [countInside] and [hasEnoughOutside].
 * [beaconZoneOutsideHistory] and [positionZoneOutsideHistory] record the zones that contain the preliminary position.
 */
class PositionZoneFiltering(
        /**
         * Its host will be used for preselecting relevant [PositionFilterZone]s.
         */
        serverUrl: String,

        /**
         * will be used for preselecting relevant [PositionFilterZone]s.
         */
        val rootScopeId: Int,

        /**
         * Zones used for filtering.
         */
        val processingZones: List<PositionFilterZone>
) {

    /**
     * If serverUrl cannot be parsed, the whole string is compared against zone.host instead of a
     * host name.
     */
    private val host: String by lazy {
        try {
            URL(serverUrl).host
        } catch (exception: MalformedURLException) {
            Logger.Position.w("PositionZoneFiltering was initialized with a malformed url." +
                                      " \"$serverUrl\" will be taken.")
            serverUrl
        }
    }

    private val beaconZoneInsideHistory = mutableListOf<List<String>>()
    private val beaconZoneOutsideHistory = mutableListOf<List<String>>()
    private val positionZoneInsideHistory = mutableListOf<List<String>>()
    private val positionZoneOutsideHistory = mutableListOf<List<String>>()

    private var preliminaryPosition: LatLng? = null

    /**
     * This function is used to filter scanned beacons with the privately given [PositionFilterZone]s.
     *
     * It uses some attributes of [Position] for checking if [beaconScanData] should be filtered.
     * [strongestBeaconCount] defines the number of the beacons with the highest BLE signal strength.
     *
     * @return filtered [beaconScanData]
     */
    fun filter(latestPosition: Position?, beaconScanData: List<BeaconScanResult>, strongestBeaconCount: Int): List<BeaconScanResult> {
        // Works on a copy so the caller's list is never modified.
        var returnedBeaconScanData = mutableListOf<BeaconScanResult>()
        returnedBeaconScanData.addAll(beaconScanData)

        // calculate preliminary position with subset of strongest beacons
        if (!returnedBeaconScanData.isEmpty()) {
            val subset = returnedBeaconScanData.subList(
                    0,
                    min(strongestBeaconCount, returnedBeaconScanData.size)
            ).toList()

            // When no subset is available, the previous preliminary position is kept; it is shared
            // with filter(Position?).
            if (subset.isNotEmpty()) {
                preliminaryPosition = WeightedCalculator.weightedAverage(subset)
            }
        }

        // determine if the user is in a zone and filter scanned beacons accordingly
        // (inverted zones: exclude beacons inside the zone)
        // (active zones: keep only beacons inside the zone)

        if (latestPosition == null) {
            // Without a latest position no zone filtering happens and the histories are not
            // updated, though the preliminary position may have changed.
            return returnedBeaconScanData
        }

        processZones(
                PROCESSING_TYPE_BEACON_FILTER,
                preliminaryPosition,
                latestPosition.toIndoorLocation(),
                beaconZoneInsideHistory,
                beaconZoneOutsideHistory
        ) { filterZone, isInPolygon, isZoneActive ->
            if (filterZone.invertedZone) {
                // Each matching zone narrows the list left by earlier zones. Inverted zones always
                // drop beacons inside their polygon.
                val newList = mutableListOf<BeaconScanResult>()
                for (beacon in returnedBeaconScanData) {
                    if (!MapUtil.isInPolygon(beacon.beacon.latLng, filterZone.cornerCoordinates)) {
                        newList.add(beacon)
                    }
                }
                returnedBeaconScanData.clear()
                returnedBeaconScanData.addAll(newList)
            } else if (isZoneActive) {
                val newList = mutableListOf<BeaconScanResult>()
                for (beacon in returnedBeaconScanData) {
                    if (MapUtil.isInPolygon(beacon.beacon.latLng, filterZone.cornerCoordinates)) {
                        newList.add(beacon)
                    }
                }
                returnedBeaconScanData.clear()
                returnedBeaconScanData.addAll(newList)
            }
        }

        return returnedBeaconScanData
    }

    /**
     * This function is used to filter [Position]s with the privately given [PositionFilterZone]s.
     *
     * @return filtered [position]
     */
    fun filter(position: Position?): Position? {
        if (position == null) {
            return null
        }

        val positionLatLng = position.toLatLng()
        // Every snap starts from the original position, so when several zones snap, the last one
        // in processingZones wins.
        var updatedLatLng = positionLatLng
        processZones(
                PROCESSING_TYPE_POSITION,
                preliminaryPosition,
                position.toIndoorLocation(),
                positionZoneInsideHistory,
                positionZoneOutsideHistory
        ) { filterZone, isInPolygon, isZoneActive ->
            if (filterZone.invertedZone) {
                if (isInPolygon) {
                    updatedLatLng = snapToZone(filterZone, position.toLatLng())
                }
            } else if (isZoneActive && !isInPolygon) {
                updatedLatLng = snapToZone(filterZone, position.toLatLng())
            }
        }
        val distanceBetweenPositions = position.toLatLng().distanceTo(updatedLatLng)
        Logger.Position.d("position zone filter change the location from ${position.toIndoorLocation().latLng} to $updatedLatLng ($distanceBetweenPositions" +
                                  "m away)")
        // A new Position is always returned; only latitude and longitude can differ from the
        // input.
        return Position(
                latitude = updatedLatLng.latitude,
                longitude = updatedLatLng.longitude,
                timestamp = position.timestamp,
                accuracy = position.accuracy,
                levelNumber = position.levelNumber,
                movementDirection = position.movementDirection
        )
    }

    /**
     * This function is used to process [PositionFilterZone]s with the privately given [PositionFilterZone]s.
     *
     * [callback] is invoked for every matching zone on the level of [indoorPosition].
     */
    private fun processZones(
            type: Int,
            preliminaryPosition: LatLng?,
            indoorPosition: IndoorLocation?,
            zoneInsideHistory: MutableList<List<String>>,
            zoneHistoryForOutsideFallback: MutableList<List<String>>,
            callback: (filterZone: PositionFilterZone, isInPolygon: Boolean, isZoneActive: Boolean) -> Unit
    ) {
        val newInsideZones = mutableListOf<String>()
        val newPreliminaryInsideZones = mutableListOf<String>()

        for (zone in processingZones) {
            // A zone applies only when type, host, root scope and level all match. A null indoor
            // position skips every zone, but an empty entry is still appended to both histories.
            if (zone.processingType == type &&
                    zone.host == host &&
                    zone.rootScopeId == rootScopeId &&
                    indoorPosition != null && indoorPosition.level == zone.levelNumber) {
                val isInPolygon = MapUtil.isInPolygon(indoorPosition.latLng, zone.cornerCoordinates)
                if (!zone.invertedZone) {
                    // Without any preliminary position yet, non-inverted zones get no callback at
                    // all.
                    if (preliminaryPosition != null) {
                        var isZoneActive: Boolean

                        if (isInPolygon) {
                            newInsideZones.add(zone.name)
                        }

                        // The current scan's entries are appended so this call's hit is counted
                        // before the history is updated.
                        val longEnoughInside = countInside(zone.name,
                                                           zoneInsideHistory + mutableListOf(newInsideZones))

                        isZoneActive = longEnoughInside.longEnoughInside

                        // When the preliminary position lies outside the zone, the zone is turned
                        // off only if the history holds at least as many outside entries as
                        // insideCount. Example: inside in 4 counted scans means 4 outside entries
                        // are needed.
                        if (!MapUtil.isInPolygon(preliminaryPosition, zone.cornerCoordinates)) {
                            if (hasEnoughOutside(
                                            zone.name,
                                            zoneInsideHistory + mutableListOf<List<String>>(),
                                            longEnoughInside.insideCount
                                    )) {
                                // Dropping the name from this scan's entry makes it count as a
                                // miss in later countInside calls.
                                newInsideZones.remove(zone.name)
                                isZoneActive = false
                            }
                        } else {
                            newPreliminaryInsideZones.add(zone.name)
                        }
                        Logger.DebugVisualizer.post("isZoneActive", isZoneActive.toString())
                        Logger.DebugVisualizer.post("isInPolygon", isInPolygon.toString())
                        Logger.DebugVisualizer.post("insideCount", longEnoughInside.insideCount.toString())
                        callback(zone, isInPolygon, isZoneActive)
                    }
                } else {
                    // Inverted zones skip all history checks and are always reported as active.
                    callback(zone, isInPolygon, true)
                }
            }
        }

        // One entry is added per call, even when empty, so history length counts calls. Truncation
        // keeps the most recent entries.
        zoneInsideHistory.add(newInsideZones)
        if (zoneInsideHistory.size > kProcessingZoneInsideCountMax) {
            val start = zoneInsideHistory.size - kProcessingZoneInsideCountMax
            val zoneInsideHistoryTrunc = zoneInsideHistory.subList(
                    start,
                    min(zoneInsideHistory.size, kProcessingZoneInsideCountMax + start)
            ).toList()
            zoneInsideHistory.clear()
            zoneInsideHistory.addAll(zoneInsideHistoryTrunc)
        }

        zoneHistoryForOutsideFallback.add(newPreliminaryInsideZones)
        if (zoneHistoryForOutsideFallback.size > kProcessingZoneInsideCountMax) {
            val start = zoneHistoryForOutsideFallback.size - kProcessingZoneInsideCountMax
            val zoneHistoryForFallbackTrunc = zoneHistoryForOutsideFallback.subList(
                    start,
                    min(zoneHistoryForOutsideFallback.size, kProcessingZoneInsideCountMax + start)
            ).toList()
            zoneHistoryForOutsideFallback.clear()
            zoneHistoryForOutsideFallback.addAll(zoneHistoryForFallbackTrunc)

        }
    }

    /**
     * This function is used to check if the user is within the given [zone] regarding the [filterZoneHistory].
     *
     * It returns how often the user was inside it.
     *
     * @return [LongEnoughInside]
     */
    private fun countInside(zone: String, filterZoneHistory: List<List<String>>): LongEnoughInside {
        var idleScans = 0
        var insideCount = 0

        // Walks from the newest scan backwards. Each hit resets the miss streak, and counting
        // stops once consecutive misses reach twice max(insideCount, kProcessingZoneInsideCount).
        // Example: with insideCount 4 and kProcessingZoneInsideCount 3, eight misses in a row end
        // the count, so longer stays need longer absences before older hits are ignored.
        for (scan in filterZoneHistory.asReversed()) {
            if (scan.contains(zone)) {
                insideCount++
                idleScans = 0
            } else {
                idleScans++
            }

            if (idleScans >= max(insideCount, kProcessingZoneInsideCount) * 2) {
                break
            }
        }

        val longEnoughInside = insideCount >= kProcessingZoneInsideCount
        return LongEnoughInside(longEnoughInside, insideCount)
    }

    /**
     * This function is used to check if the user is also outside to the [zone] regarding the [filterZoneHistory] for given [requiredOutsideCount].
     *
     * @return true if user is outside to the [zone]
     */
    private fun hasEnoughOutside(
            zone: String,
            filterZoneHistory: List<List<String>>,
            requiredOutsideCount: Int
    ): Boolean {
        var outsideCount = 0
        for ((i, scan) in filterZoneHistory.asReversed().withIndex()) {
            if (!scan.contains(zone)) {
                outsideCount++
            }

            if (outsideCount >= requiredOutsideCount) {
                break
            }
        }
        // A required count of zero always passes, so a zone with no counted inside scans is
        // deactivated as soon as the preliminary position leaves it.
        return outsideCount >= requiredOutsideCount
    }

    /**
     * This function is to snap the [position] onto the given [zone].
     *
     * @return closest [LatLng] on given [zone]
     */
    private fun snapToZone(
            zone: PositionFilterZone,
            position: LatLng
    ): LatLng {
        val positionPolygon: MutableList<WorldMapPoint> = mutableListOf()

        for (corner in zone.cornerCoordinates) {
            // Corners and position use the same zoom-21 world map projection so distances are
            // compared in one planar space and converted back consistently.
            positionPolygon.add(MapPointUtil.latLngToWorldMapPoint(corner, 21.0))
        }

        // A zone without corners leaves the position unchanged.
        if (positionPolygon.isEmpty()) {
            return position
        }

        val zoneValue = MapPointUtil.latLngToWorldMapPoint(position, 21.0)

        var closestPoint = WorldMapPoint(0.0, 0.0)
        var closestDistance = Double.MAX_VALUE

        // find closest corner of the polygon
        for (worldMapPoint in positionPolygon) {
            // Corners are candidates first, so a corner is returned when no edge point lies on its
            // segment.
            val distance = zoneValue.distanceTo(worldMapPoint)

            if (distance < closestDistance) {
                closestPoint = worldMapPoint
                closestDistance = distance
            }
        }

        // find closest line of the polygon
        for (index in positionPolygon.indices) {
            val lineStartIndex = index
            // The last corner connects back to the first, closing the polygon.
            val lineEndIndex = if (index < positionPolygon.size - 1) {
                index + 1
            } else {
                0
            }

            val nearest = MapUtil.getLineIntersectionPoint(
                    zoneValue,
                    positionPolygon[lineStartIndex],
                    positionPolygon[lineEndIndex]
            )

            // The point found for an edge is used only when it lies on that edge.
            if (MapUtil.isPointOnLine(
                            nearest,
                            positionPolygon[lineStartIndex],
                            positionPolygon[lineEndIndex]
                    )) {
                val distance = zoneValue.distanceTo(nearest)

                if (distance < closestDistance) {
                    closestPoint = WorldMapPoint(nearest.x, nearest.y)
                    closestDistance = distance
                }
            }
        }

        return MapPointUtil.worldMapPointToLatLng(closestPoint, 21.0)
    }
}

/**
 * The count is kept alongside the flag because it becomes the required outside count in
 * hasEnoughOutside.
 */
private data class LongEnoughInside(
        val longEnoughInside: Boolean,
        val insideCount: Int
)
