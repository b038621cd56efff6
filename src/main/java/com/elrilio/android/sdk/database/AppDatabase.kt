/*
 * Room database class that exposes the cache DAO to its callers.
 */
package com.elrilio.android.sdk.database

import androidx.room.RoomDatabase

import dao.CacheDao

internal abstract class AppDatabase : RoomDatabase() {
    abstract fun getCacheDao(): CacheDao
}
