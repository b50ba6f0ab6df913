/*
 * Open serializable result record holding screen, output and return statuses, order and payment
 * fields, a Long creation time, and nullable lists of failed and successful channels.
 */
package vi.com.temon.model.bean

import com.syravio.temon_base.model.bean.Channel
import java.io.Serializable

open class RAEBean : Serializable {
    var screenStatus: Int = 0
    var outputResult: Int = 0
    var returnStatus: Int = 0
    var status: String? = null
    /**
     * Getter renamed to getmOrderNo for Java callers, and the setter is private.
     */
    @get:JvmName("getmOrderNo")
    var mOrderNo: String? = null
        private set
    @get:JvmName("getmPayMethod")
    @set:JvmName("setmPayMethod")
    var mPayMethod: Int = 0
    var type: String? = null
    var createTime: Long = 0
    var failCh: List<Channel>? = null
    var successCh: List<Channel>? = null

    /**
     * Public way to assign mOrderNo, accepting only a non-null String.
     */
    fun setmOrderNo(mOrderNo: String) {
        this.mOrderNo = mOrderNo
    }
}
