/*
 * Builds the Room database that exposes the scan DAO.
 */
package com.brinovo.android.backspin.scan.data

import android.content.Context

import androidx.room.Room
import androidx.room.RoomDatabase

abstract class ScanDatabase : RoomDatabase() {

    abstract fun scanDao(): e.BeaconScanDao

    companion object {

        /**
         * Each call builds a new instance on the file name + ".db"; a version change without a
         * migration wipes and recreates the tables.
         */
        fun create(context: Context, name: String): ScanDatabase {
            return Room.databaseBuilder(
                context,
                ScanDatabase::class.java,
                name + ".db"
            ).fallbackToDestructiveMigration()
                .build()
        }

    }
}
