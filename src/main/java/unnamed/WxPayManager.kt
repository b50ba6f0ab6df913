package unnamed

import com.syravio.temon_base.helper.util.Logger
import com.tencent.wxpayface.IWxPayfaceCallback
import com.tencent.wxpayface.WxPayFace
import vi.com.temon.app.App

/**
 * Runs a WeChat face payment for an order through the face-pay SDK: init, raw data, then the
 * face-pay code for the order. The pay result itself comes from the platform (MQTT AAC).
 */
class WxPayManager private constructor() {

    /** Starts face pay for [orderNo] of [totalFee] cents with the device's WeChat app and merchant. */
    fun pay(appId: String?, mchId: String?, orderNo: String?, totalFee: String) {
        val sdk = WxPayFace.getInstance()
        sdk.initWxpayface(App.context, HashMap(), IWxPayfaceCallback { init ->
            if (!isSuccess(init, "init")) return@IWxPayfaceCallback
            sdk.getWxpayfaceRawdata(IWxPayfaceCallback { raw ->
                if (!isSuccess(raw, "rawdata")) return@IWxPayfaceCallback
                val params = hashMapOf<Any, Any>(
                    "appid" to appId.orEmpty(),
                    "mch_id" to mchId.orEmpty(),
                    "out_trade_no" to orderNo.orEmpty(),
                    "total_fee" to totalFee,
                    "face_authtype" to "FACEPAY",
                    "rawdata" to (raw?.get("rawdata") ?: ""),
                )
                sdk.getWxpayfaceCode(params, IWxPayfaceCallback { code ->
                    if (isSuccess(code, "face code")) Logger.i(TAG, "face code for order $orderNo: ${code?.get("face_code")}")
                })
            })
        })
    }

    private fun isSuccess(info: Map<Any, Any>?, step: String): Boolean {
        val ok = info?.get("return_code") == "SUCCESS"
        if (!ok) Logger.w(TAG, "face pay $step failed: code=${info?.get("return_code")} msg=${info?.get("return_msg")}")
        return ok
    }

    companion object {
        private const val TAG = "WxPayManager"
        private val manager = WxPayManager()

        @JvmStatic
        fun instance(): WxPayManager = manager
    }
}
