/*
 * Common MQTT message header fields, all nullable. The private setters mean code outside this
 * class can only read them.
 */
package com.syravio.temon_base.model.bean

import java.io.Serializable

open class MqttBase : Serializable {

    /** 业务ID */
    var cID: String? = null
        private set
    /** 消息ID */
    var msgId: Long? = null
        private set
    /** 唯一性编码 */
    var sn: String? = null
        private set
    /** 时间戳 */
    var ts: Long? = null
        private set
}
