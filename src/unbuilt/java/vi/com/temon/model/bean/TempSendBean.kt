/*
 * Serializable request payload carrying mType, a timestamp and clientID, plus upper and lower
 * temperature limits and enable flags for three sets.
 */
package vi.com.temon.model.bean

import java.io.Serializable

class TempSendBean : Serializable {
    var mType: String? = null
    /** 请求时间戳 */
    var time: String? = null
    var clientID: String? = null
    var auto: Int = 0
    /** 温度上限*/
    var Upper1: Int = 5
    /** 温度下限*/
    var Lower1: Int = 3
    /** 温度上限*/
    var Upper2: Int = -1
    /** 温度下限*/
    var Lower2: Int = -10
    /** 是否开启*/
    var useT1: Boolean = true
    /** 是否开启*/
    var useT2: Boolean = true

    /**
     * The third set defaults to 0 for both limits and is disabled, unlike the first two.
     */
    var Lower3: Int = 0

    var Upper3: Int = 0

    var useT3: Boolean = false
}
