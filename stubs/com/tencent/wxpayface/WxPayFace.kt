// Stand-in for the WeChat face-pay SDK (com.tencent.wxpayface, a payment SDK that is not served):
// only the calls the app makes. Init and raw data answer SUCCESS from this machine; a face-pay code
// request answers USER_CANCEL (nobody paid), as a payment stand-in must.
package com.tencent.wxpayface

import android.content.Context
import java.util.UUID

fun interface IWxPayfaceCallback {
    fun response(info: Map<Any, Any>?)
}

class WxPayFace private constructor() {
    private var initialized = false

    fun initWxpayface(context: Context, params: Map<Any, Any>, callback: IWxPayfaceCallback) {
        initialized = true
        callback.response(result("SUCCESS", "init ok"))
    }

    fun getWxpayfaceRawdata(callback: IWxPayfaceCallback) {
        if (!initialized) return callback.response(result("ERROR", "not initialized"))
        callback.response(result("SUCCESS", "ok") + ("rawdata" to UUID.randomUUID().toString()))
    }

    /** Asks for a face-pay code for an order: no face is ever scanned here, so the answer is unpaid. */
    fun getWxpayfaceCode(params: Map<Any, Any>, callback: IWxPayfaceCallback) {
        if (!initialized) return callback.response(result("ERROR", "not initialized"))
        callback.response(result("USER_CANCEL", "no face pay on this device") + ("out_trade_no" to (params["out_trade_no"] ?: "")))
    }

    fun releaseWxpayface(context: Context) {
        initialized = false
    }

    private fun result(code: String, msg: String): Map<Any, Any> = mapOf("return_code" to code, "return_msg" to msg)

    companion object {
        private val instance = WxPayFace()

        @JvmStatic
        fun getInstance(): WxPayFace = instance
    }
}
