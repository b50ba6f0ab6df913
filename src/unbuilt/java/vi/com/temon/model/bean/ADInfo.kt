/*
 * Realm-persisted, serializable record of one ad entry with path, name, type, position and
 * duration.
 */
package vi.com.temon.model.bean

import io.realm.RealmObject
import io.realm.annotations.RealmClass
import java.io.Serializable

@RealmClass
open class ADInfo : RealmObject(), Serializable {
    var path: String? = null
    var name: String? = null
    var type: Int = 0
    var position: Int = 0
    var duration: Int = 0

    /**
     * Leaves out position and duration.
     */
    override fun toString(): String {
        return "ADInfo(path=$path, name=$name, type=$type)"
    }
}
