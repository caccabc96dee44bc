/*
 * Lets Room store dates, maps and lists of entity objects in single columns. Dates go to and from
 * epoch milliseconds. Every other pair writes its value as a JSON string through the shared
 * GsonUtil.gson instance and reads that string back into the same type. Room calls these methods
 * itself for any column whose type matches a parameter or return type, so each writer needs a
 * matching reader or the column cannot be loaded.
 */
package com.brinovo.android.backspin.data.entities

import androidx.room.TypeConverter
import com.brinovo.android.backspin.common.utils.GsonUtil
import com.google.gson.reflect.TypeToken
import java.util.Date

class Converters {
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? {
        // A null column stays null; otherwise the stored milliseconds become a Date, so 1000
        // becomes one second after the epoch.
        return if (value == null) null else Date(value)
    }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? {
        // The safe call keeps a null date as a null column instead of failing.
        return date?.time
    }

    @TypeConverter
    fun fromHashMap(list: HashMap<String, String> ): String {
        return GsonUtil.gson.toJson(list)
    }

    @TypeConverter
    fun hashMapFromString(value: String): HashMap<String, String> {
        // The anonymous TypeToken subclass keeps the generic HashMap<String, String> type at run
        // time, which Gson needs to build the map with String values; every list reader below uses
        // the same pattern.
        return GsonUtil.gson.fromJson(value, object : TypeToken<HashMap<String, String>>() {}.type)
    }

    @TypeConverter
    fun fromAssetLink(list: List<AssetLinkEntity> ): String {
        return GsonUtil.gson.toJson(list)
    }

    @TypeConverter
    fun assetLinkFromString(value: String): List<AssetLinkEntity> {
        return GsonUtil.gson.fromJson(value, object : TypeToken<List<AssetLinkEntity>>() {}.type)
    }

    @TypeConverter
    fun fromIntList(list: List<Int> ): String {
        // A list such as 1, 2, 3 is stored as the text [1,2,3].
        return GsonUtil.gson.toJson(list)
    }

    @TypeConverter
    fun intListFromString(value: String): List<Int> {
        return GsonUtil.gson.fromJson(value, object : TypeToken<List<Int>>() {}.type)
    }

    @TypeConverter
    fun fromCryptoV2Keys(list: List<CryptoV2Key> ): String {
        return GsonUtil.gson.toJson(list)
    }

    @TypeConverter
    fun cryptoV2KeysFromString(value: String): List<CryptoV2Key> {
        return GsonUtil.gson.fromJson(value, object : TypeToken<List<CryptoV2Key>>() {}.type)
    }

    @TypeConverter
    fun fromVenueLocations(list: List<VenueLocationEntity> ): String {
        return GsonUtil.gson.toJson(list)
    }

    @TypeConverter
    fun venueLocationsFromString(value: String): List<VenueLocationEntity> {
        return GsonUtil.gson.fromJson(value, object : TypeToken<List<VenueLocationEntity>>() {}.type)
    }

    @TypeConverter
    fun fromNavigationRegion(list: List<NavigationRegion> ): String {
        return GsonUtil.gson.toJson(list)
    }

    @TypeConverter
    fun navigationRegionFromString(value: String): List<NavigationRegion> {
        return GsonUtil.gson.fromJson(value, object : TypeToken<List<NavigationRegion>>() {}.type)
    }

    @TypeConverter
    fun fromAssetZonePolygon(list: List<AssetZonePolygonEntity> ): String {
        return GsonUtil.gson.toJson(list)
    }

    @TypeConverter
    fun assetZonePolygonFromString(value: String): List<AssetZonePolygonEntity> {
        return GsonUtil.gson.fromJson(value, object : TypeToken<List<AssetZonePolygonEntity>>() {}.type)
    }

    @TypeConverter
    fun fromAssetPosition(list: AssetPositionEntity? ): String {
        // Gson writes a null position as the text null rather than leaving the column empty.
        return GsonUtil.gson.toJson(list)
    }

    @TypeConverter
    fun assetPositionFromString(value: String?): AssetPositionEntity? {
        // Null or empty text gives a null position without calling Gson, so an empty column never
        // reaches the parser.
        return if (value.isNullOrEmpty()) {
            null
        } else {
            GsonUtil.gson.fromJson(value, object : TypeToken<AssetPositionEntity>() {}.type)
        }
    }

    @TypeConverter
    fun fromNotificationLocation(list: List<NotificationLocation> ): String {
        return GsonUtil.gson.toJson(list)
    }

    @TypeConverter
    fun notificationLocationFromString(value: String): List<NotificationLocation> {
        return GsonUtil.gson.fromJson(value, object : TypeToken<List<NotificationLocation>>() {}.type)
    }

    @TypeConverter
    fun detailedNeighbourFromString(value: String): List<DetailedNeighbour> {
        return GsonUtil.gson.fromJson(value, object : TypeToken<List<DetailedNeighbour>>() {}.type)
    }

    @TypeConverter
    fun fromDetailedNeighbour(list: List<DetailedNeighbour> ): String {
        return GsonUtil.gson.toJson(list)
    }

    @TypeConverter
    fun linksFromString(value: String): List<LinkEntity> {
        return GsonUtil.gson.fromJson(value, object : TypeToken<List<LinkEntity>>() {}.type)
    }

    @TypeConverter
    fun fromLinks(list: List<LinkEntity> ): String {
        return GsonUtil.gson.toJson(list)
    }
}
