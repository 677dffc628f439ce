/*
 * Declares the Room database with its single events table and registers Converters for the date,
 * time and weekday columns.
 */
package com.zalrevio.kalendarium.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(entities = [EventEntity::class], version = 1, exportSchema = false)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun eventDAO(): EventDAO
}
