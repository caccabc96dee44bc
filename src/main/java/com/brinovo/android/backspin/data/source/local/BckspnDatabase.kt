package com.brinovo.android.backspin.data.source.local

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import dao.AnalyticsDao
import dao.BeaconDao
import dao.ConfigDao
import dao.EventDao
import dao.FloorDao
import dao.LocationDao
import dao.MapDao
import dao.NotificationDao
import dao.PositionDao
import dao.ProximityDao
import dao.UserDao
import dao.ZoneDao

abstract class BckspnDatabase : RoomDatabase() {

    abstract fun positionDao(): PositionDao
    abstract fun zoneDao(): ZoneDao
    abstract fun beaconDao(): BeaconDao
    abstract fun proximityDao(): ProximityDao
    abstract fun notificationDao(): NotificationDao
    abstract fun eventDao(): EventDao
    abstract fun configDao(): ConfigDao
    abstract fun locationDao(): LocationDao
    abstract fun analyticsDao(): AnalyticsDao
    abstract fun floorDao(): FloorDao
    abstract fun mapDao(): MapDao
    abstract fun userDao(): UserDao

    companion object {
        fun create(context: Context, name: String): BckspnDatabase {
            // Each name gets its own file, so name "main" opens "main.db". On a version change
            // without a migration, every table is dropped and its rows are lost.
            return Room.databaseBuilder(context, BckspnDatabase::class.java, "$name.db")
                    .allowMainThreadQueries() //allows queries on the main thread
                    .fallbackToDestructiveMigration() //recreates the database when no migration is available
                    .build()
        }
    }
}
