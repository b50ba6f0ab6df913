/*
 * Defines the Room database for eight entity tables and exposes DAOs for five of them. Callers
 * share one instance from getDatabase. It is built through DatabaseHelper.createDatabase with
 * destructive fallback, so a version change that has no migration drops and recreates the tables.
 * Converters stores list columns as JSON text.
 */
package com.syravio.temon_base.model.db

import android.content.Context
import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.syravio.temon_base.model.bean.ADInfo
import com.syravio.temon_base.model.bean.BBABean
import com.syravio.temon_base.model.bean.Channel
import com.syravio.temon_base.model.bean.LogRecordBean
import com.syravio.temon_base.model.bean.Product
import com.syravio.temon_base.model.bean.TempRecordBean
import com.syravio.temon_base.model.bean.UserBean
import com.syravio.temon_base.model.bean.VoiceBean

@Database(
    entities = [
        LogRecordBean::class, TempRecordBean::class, VoiceBean::class,
        UserBean::class, Product::class, BBABean::class, Channel::class, ADInfo::class
    ],
    version = 5,
    exportSchema = false
)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {

    abstract fun logRecordDao(): LogRecordDao
    abstract fun tempRecordDao(): TempRecordDao
    abstract fun voiceDao(): VoiceDao
    abstract fun userDao(): UserDao
    abstract fun productDao(): ProductDao

    companion object {
        private const val DB_NAME = "temon_room.db"

        /**
         * Volatile, so a thread that skips the lock still sees an instance that another thread has
         * published.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: DatabaseHelper.createDatabase(
                    context,
                    AppDatabase::class.java,
                    DB_NAME,
                    fallbackToDestructiveMigration = true
                ).also { INSTANCE = it }
            }
    }
}
