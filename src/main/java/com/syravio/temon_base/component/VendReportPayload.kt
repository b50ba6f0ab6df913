/*
 * Holds the outcome of one vend order, split into succeeded channels and failed channels with
 * their error codes, and turns it into a message string through MessageUtil. payMethod chooses
 * which MessageUtil builder is used, and allFailed builds a report in which every channel shares
 * one error code.
 */
package com.syravio.temon_base.component

import com.syravio.temon_base.model.bean.Channel
import com.syravio.temon_base.model.vend.VendErrorCode as ErrorCode

data class VendReportPayload(
    val orderNo: String?,
    val successChs: List<Channel>,
    val failChs: List<VendFailedChannel>,
    val replyMsgId: Long? = null,
    /**
     * [PAY_METHOD_NORMAL] 常规付款（对应 putPayResult）
     * 其它值对应 putPayResultCoupon
     */
    val payMethod: Int = PAY_METHOD_NORMAL,
) {
    fun toMqttPayload(): String {
        // Only 0 goes to putPayResult; any other value is passed on as payMethod to
        // putPayResultCoupon.
        return if (payMethod == PAY_METHOD_NORMAL) {
            MessageUtil.putPayResult(orderNo, successChs, failChs, replyMsgId)
        } else {
            MessageUtil.putPayResultCoupon(orderNo, payMethod, successChs, failChs, replyMsgId)
        }
    }

    companion object {
        const val PAY_METHOD_NORMAL = 0

        /**
         * Maps each channel to a failure entry with the same code; an empty channel list gives a
         * report with both lists empty.
         */
        fun allFailed(
            orderNo: String?,
            channels: List<Channel>,
            replyMsgId: Long?,
            payMethod: Int = PAY_METHOD_NORMAL,
            vendErrorCode: ErrorCode,
        ): VendReportPayload {
            return VendReportPayload(
                orderNo = orderNo,
                successChs = emptyList(),
                failChs = channels.map {
                    VendFailedChannel(
                        channel = it,
                        vendErrorCode = vendErrorCode,
                    )
                },
                replyMsgId = replyMsgId,
                payMethod = payMethod,
            )
        }
    }
}
