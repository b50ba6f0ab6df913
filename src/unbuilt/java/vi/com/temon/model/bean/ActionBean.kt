/*
 * Realm-persisted, serializable log entry of an action with its data and value, keyed by its time
 * stamp.
 */
package vi.com.temon.model.bean

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import java.io.Serializable
import l5.DateUtils

@RealmClass
open class ActionBean : RealmObject(), Serializable {

    var action: String? = null
    var data: String? = null
    var value: String? = null
    //主键，不可重复
    @PrimaryKey
    var time: Long = 0

    /**
     * Renders time with DateUtils' default pattern.
     */
    fun parseTime(): String {
        return DateUtils.formatTime(time, DateUtils.defaultPattern())
    }
}
