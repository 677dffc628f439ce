package com.zalrevio.kalendarium.database

import android.content.Context

import androidx.room.Room

/**
 * One database per process. Callers reach it as DB, getDB() or db. Queries must run off the
 * main thread, as every caller runs them.
 */
class DBHelper private constructor(context: Context) {
    @JvmField
    val DB: AppDatabase = Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, DB_NAME)
        .build()

    fun getDB(): AppDatabase = DB

    val db: AppDatabase get() = DB

    companion object {
        private const val DB_NAME = "kalendarium.db"
        private var mInstance: DBHelper? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): DBHelper {
            return mInstance ?: DBHelper(context).also { mInstance = it }
        }
    }
}
