/*
 * Builds any Room database class from the application context, with optional destructive
 * migration, and logs a failed build before rethrowing it.
 */
package com.syravio.temon_base.model.db

import android.content.Context
import android.util.Log
import androidx.room.Room
import androidx.room.RoomDatabase

object DatabaseHelper {

    fun <T : RoomDatabase> createDatabase(
        context: Context,
        databaseClass: Class<T>,
        dbName: String,
        fallbackToDestructiveMigration: Boolean = false
    ): T {
        return try {
            // The application context keeps the database from holding a shorter-lived context.
            val builder = Room.databaseBuilder(
                context.applicationContext,
                databaseClass,
                dbName
            )

            if (fallbackToDestructiveMigration) {
                builder.fallbackToDestructiveMigration()
            }

            builder.build()
        } catch (e: Exception) {
            Log.e("DatabaseHelper", "Failed to create database: $dbName", e)
            // The caller still gets the exception; the log only adds which database name failed.
            throw e
        }
    }
}
