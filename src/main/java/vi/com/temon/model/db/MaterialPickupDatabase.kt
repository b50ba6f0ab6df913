/*
 * Room database holding the material pickup task table, built lazily as a single instance per
 * process.
 */
package vi.com.temon.model.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [MaterialPickupTaskEntity::class],
    version = 1,
    exportSchema = false,
)
abstract class MaterialPickupDatabase : RoomDatabase() {
    abstract fun taskDao(): MaterialPickupTaskDao

    companion object {
        @Volatile
        private var instance: MaterialPickupDatabase? = null

        /**
         * Double-checked locking: the volatile field is read without the lock and checked again
         * inside it, so only one builder runs. applicationContext keeps no Activity alive.
         */
        fun getInstance(context: Context): MaterialPickupDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    MaterialPickupDatabase::class.java,
                    "material_pickup.db",
                ).build().also { instance = it }
            }
    }
}
