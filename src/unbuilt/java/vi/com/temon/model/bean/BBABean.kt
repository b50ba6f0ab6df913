/*
 * Realm-persisted snapshot of one channel's stock, capacity, status and price, keyed by the time
 * it was taken.
 */
package vi.com.temon.model.bean

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import java.io.Serializable
import l5.DateUtils

@RealmClass
open class BBABean : RealmObject(), Serializable {
    // 通道
    var ch: Int = 0
    // 剩余数量
    var surplus: Int = 0
    // 货道容量
    var capacity: Int = 0
    // 货道状态
    var status: Int = 0
    // 当前时间
    @PrimaryKey
    var time:Long=0
    //当前售价
    var price:Long=0

    /**
     * Formats the time key with DateUtils' default pattern.
     */
    fun parseTime():String{
        return DateUtils.formatTime(time,DateUtils.defaultPattern())
    }

}
