/*
 * Realm-persisted user with a name and pwd; parseTime renders its time through TimeFormatter's
 * default pattern.
 */
package vi.com.temon.model.bean

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import util.TimeFormatter
import java.io.Serializable

/**
 * 用户实体
 */
@RealmClass
open class UserBean : RealmObject(), Serializable {
    /**
     *  用户名
     */
    var name: String? = null
    /**
     * 密码
     */
    var pwd: String? = null
    /**
     * Time, not name, is the key, so one name can be stored more than once.
     */
    @PrimaryKey
    var time: Long = 0

    fun parseTime(): String {
        return TimeFormatter.formatTime(time, TimeFormatter.defaultPattern())
    }
}
