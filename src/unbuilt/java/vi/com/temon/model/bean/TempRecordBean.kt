/*
 * Realm-persisted temperature history entry keyed by the string t, holding three readings and high
 * and low pairs.
 */
package vi.com.temon.model.bean

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import java.io.Serializable

/**
 * 温度历史记录实体类
 */
@RealmClass
open class TempRecordBean : RealmObject(), Serializable {
    @PrimaryKey
    var t: String? = null
    /**
     * Readings default to 99 until set.
     */
    var t1: Int = 99
    var t2: Int = 99
    var t3: Int = 99
    var H1: Int = 0
    var L1: Int = 0
    var H2: Int = 0
    var L2: Int = 0
    var H3: Int = 0
    var L3: Int = 0
    var time: Long = 0

    /**
     * Formats an eight-character t as "ab-cd ef:gh", so "03151230" becomes "03-15 12:30"; a null t
     * or any other length gives an empty string.
     */
    fun parseDate(): String {
        if (t != null && t!!.length == 8) {
            val sbr = StringBuilder()
            sbr.append(t!!.substring(0, 2)).append("-")
            sbr.append(t!!.substring(2, 4)).append(" ")
            sbr.append(t!!.substring(4, 6)).append(":")
            sbr.append(t!!.substring(6))
            return sbr.toString()
        }
        return ""
    }
}
