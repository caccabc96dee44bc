/*
 * Declares the Room database that holds analytics event rows, and a factory that opens it under a
 * caller-given name; rows are read and written through the DAO it returns.
 */
package com.brinovo.android.backspin.analytics.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.brinovo.android.backspin.analytics.model.AnalyticsEventEntity
import eventdb.EventDao

private const val APPEND = ".db"

@Database(entities = [AnalyticsEventEntity::class], version = 1)
abstract class AnalyticsDatabase : RoomDatabase() {

    companion object {
        fun create(context: Context, name: String): AnalyticsDatabase {
            // A name of "events" opens the file "events.db". A schema change without a migration
            // wipes the stored events, and queries are allowed on the main thread.
            val builder = Room.databaseBuilder(context, AnalyticsDatabase::class.java, name + APPEND)
                .fallbackToDestructiveMigration()
                .allowMainThreadQueries()
            return builder.build()
        }
    }

    abstract fun analyticsDao(): EventDao

}
