/*
 * Base for signed messages that carry a client id, message id, signature, command and timestamp.
 */
package com.syravio.temon_base.model.bean

import com.syravio.temon_base.component.MessageUtil

import java.io.Serializable

open class MsgBase : Serializable {
    /**
     * 客户端id
     */
    var cID: String? = null

    /**
     * 消息Id
     */
    var msgId: Long = 0

    /**
     * 签名
     */
    var sn: String? = null

    /**
     * 命令cmd
     */
    var cmd: String? = null

    var ts: Long = 0

    fun isLegal(): Boolean {
        // Recomputes the signature from the client id and timestamp; the message is legal only if
        // it equals sn.
        return MessageUtil.addSign(cID, ts) == sn
    }

    override fun toString(): String {
        return "MsgBase(cID=$cID, msgId=$msgId, sn=$sn, cmd=$cmd, ts=$ts)"
    }
}
