/*
 * Realm migration that deletes all stored objects instead of converting them, and logs the old and
 * new versions; a failure is logged and not rethrown.
 */
package vi.com.temon.model.db

import android.util.Log
import io.realm.DynamicRealm
import io.realm.RealmMigration
import util.Logger

class DataMigration : RealmMigration {

    override fun hashCode(): Int {
        return DataMigration::class.java.hashCode()
    }

    /**
     * Every DataMigration equals every other one, which matches the class-wide hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        return true
    }

    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        try {
            realm.deleteAll()
            Log.e("Vii", "------->>oldVersion=$oldVersion,newVersion=$newVersion")
        } catch (e: Exception) {
            Logger.error("Vii", "数据库更新异常: $e")
        }
    }
}
