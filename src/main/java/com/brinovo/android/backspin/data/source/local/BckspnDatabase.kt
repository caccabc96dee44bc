/*
 * Room database that hands out one DAO per group of stored data, from app registration and crypto
 * key containers to venues, levels, beacons, navigation graphs and notification configs. Callers
 * build it through create and then fetch DAOs from the abstract accessors. Room provides the
 * implementations of those accessors.
 */
package com.brinovo.android.backspin.data.source.local

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import dao.AppRegistrationDao
import dao.AssetDao
import dao.BeaconDao
import dao.CryptoV2KeyContainerDao
import dao.LevelDao
import dao.ModifiedAtDao
import dao.NavigationGraphDao
import dao.NotificationConfigDao
import dao.RootVenueDao
import dao.VenueCategoryDao
import dao.VenueDao
import dao.VenueOfferDao

abstract class BckspnDatabase : RoomDatabase() {

    abstract fun appRegistrationDao(): AppRegistrationDao
    abstract fun assetDao(): AssetDao
    abstract fun beaconDao(): BeaconDao
    abstract fun cryptoDao(): CryptoV2KeyContainerDao
    abstract fun levelDao(): LevelDao
    abstract fun rootScopeDao(): ModifiedAtDao
    abstract fun navigationGraphDao(): NavigationGraphDao
    abstract fun notificationConfigDao(): NotificationConfigDao
    abstract fun rootVenueDao(): RootVenueDao
    abstract fun venueCategoryDao(): VenueCategoryDao
    abstract fun venueDao(): VenueDao
    abstract fun venueOfferDao(): VenueOfferDao

    companion object {
        /**
         * Opens the database file named after the given name plus ".db", so "venue" becomes
         * "venue.db". Each call builds a new instance, so callers are expected to keep the one
         * they get.
         */
        fun create(context: Context, name: String): BckspnDatabase {
            return Room.databaseBuilder(context, BckspnDatabase::class.java, "$name.db")
                    .allowMainThreadQueries() //allows queries on the main thread
                    .fallbackToDestructiveMigration() //recreates the database when no migration is available
                    .build()
        }
    }
}
