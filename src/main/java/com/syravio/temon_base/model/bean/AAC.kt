/*
 * Extends MqttBase with a pay result, order number, channel list and pay type; chs starts as an
 * empty list rather than null, and toString prints the inherited msgId but not payType.
 */
package com.syravio.temon_base.model.bean

class AAC : MqttBase() {

    var payResult = 0

    var orderNo: String? = null

    var chs: List<Channel> = mutableListOf()

    var payType = 0

    override fun toString(): String {
        return "AAC(msgId=$msgId, payResult=$payResult, orderNo=$orderNo, chs=$chs)"
    }
}
