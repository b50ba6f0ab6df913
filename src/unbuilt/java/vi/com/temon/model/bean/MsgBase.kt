/*
 * Base for signed messages, where isLegal checks sn against a signature built from cID and ts.
 */
package vi.com.temon.model.bean

import utils.AdConfigHolder
import java.io.Serializable

/***
 * 收发消息的统一校验
 */
open class MsgBase : Serializable  {
    var cID: String? = null
    var sn: String? = null
    var cmd: String? = null
    var ts: Long = 0

    fun isLegal() = AdConfigHolder.sign(cID, ts).equals(sn)

    override fun toString(): String {
        return "MsgBase(cID=$cID, sn=$sn, cmd=$cmd, ts=$ts)"
    }
}
