/*
 * Realm-persisted record of one product run, holding order, payment, ch, error code, signal,
 * temperature, light and serial data; it is also Serializable, so whole records can be passed
 * between components.
 */
package vi.com.temon.model.bean

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import util.TimeFormatter
import java.io.Serializable

/**
 * 产品运行记录实体
 */
@RealmClass
open class ProductRecordBean : RealmObject(), Serializable {
    /**
     *  订单号
     */
    var order: String? = null
    var details: String? = null
    /**
     *  付款方式
     */
    var payWay: Int = 0
    /**
     *  售卖货道
     */
    var ch: Int = 0
    /**
     *  错误代码
     */
    var code: Int = 0
    /**
     *  信号质量
     */
    var signal: String? = null
    /**
     *  温度
     */
    var temp: String? = null
    var server: Int = 0
    /**
     *  灯光
     */
    var light: Int = 0
    /**
     *  序列号
     */
    var serial: String? = null
    /**
     * Primary key, so each stored record needs a distinct time value.
     */
    @PrimaryKey
    var time: Long = 0

    /**
     * Renders time as text through TimeFormatter using its default pattern.
     */
    fun parseTime(): String {
        return TimeFormatter.formatTime(time, TimeFormatter.defaultPattern())
    }
}
