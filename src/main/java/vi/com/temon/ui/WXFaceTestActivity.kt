/*
 * A test screen whose buttons initialize the face payment SDK with an empty parameter map, request
 * its raw data, or release it. Each SDK callback is first checked by isSuccessInfo. Every outcome
 * is posted as a Message to mHandler, which shows a toast for what 200 and appends a timestamped
 * log line for anything else.
 */
package vi.com.temon.ui

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Message
import com.syravio.temon_base.base.SimpleActivity
import com.syravio.temon_base.helper.util.DateUtil
import com.syravio.temon_base.helper.util.ToastUtil
import com.syravio.temon_base.widget.LogView
import com.tencent.wxpayface.IWxPayfaceCallback
import com.tencent.wxpayface.WxPayFace
import vi.com.temon.databinding.ActivityWxfaceTestBinding

class WXFaceTestActivity : SimpleActivity<ActivityWxfaceTestBinding>() {

    private val RETURN_CODE = "return_code"
    private val RETURN_MSG = "return_msg"
    @SuppressLint("HandlerLeak")
    private val mHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val type: Int = msg.what
            val info = msg.obj as String
            // Only success messages set what to 200; failure messages from isSuccessInfo keep the
            // default 0 from Message.obtain and end up in the log view.
            if (type == 200) {
                ToastUtil.show(this@WXFaceTestActivity, info)
            } else {
                LogView.setText(
                        "[" + DateUtil.getCurrentDate() + "]【人脸支付】" + info,
                        "#ffffff"
                )
            }
        }
    }

    /**
     * Requests the raw data and reports success through the handler.
     */
    private fun getRaw() {
        WxPayFace.getInstance()
                .getWxpayfaceRawdata(IWxPayfaceCallback { o ->
                    if (!isSuccessInfo(o)) {
                        return@IWxPayfaceCallback
                    }
                    val registerInfoHolder = o!!["rawdata"] as String
                    val msg = Message.obtain()
                    msg.what = 200
                    msg.obj = "Get authinfo SUC"
                    mHandler.sendMessage(msg)
                })
    }

    /**
     * Returns true only when the return_code entry equals "SUCCESS". A null map posts a log
     * message, and any other code, including a missing one, posts a message naming both code and
     * message; in both cases a stack trace is printed and false is returned.
     */
    private fun isSuccessInfo(info: Map<Any, Any>?): Boolean {
        if (info == null) {
            val msg = Message.obtain()
            msg.obj = "调用返回为空"
            mHandler.sendMessage(msg)
            RuntimeException("调用返回为空").printStackTrace()
            return false
        }
        val code = info[RETURN_CODE]
        val message = info[RETURN_MSG]
        return if (code != null && "SUCCESS" == code) {
            true
        } else {
            val msg = Message.obtain()
            msg.obj = "调用返回非成功信息: msg=" + message + " ,code=" + code
            mHandler.sendMessage(msg)
            RuntimeException("调用返回非成功信息: $message").printStackTrace()
            false
        }
    }

    override fun getViewBinding(): ActivityWxfaceTestBinding {
        return ActivityWxfaceTestBinding.inflate(layoutInflater)
    }

    fun init() {
        // Empty map, so no init parameters are passed.
        val map: MutableMap<Any, Any> = HashMap()

        WxPayFace.getInstance().initWxpayface(this, map,
                IWxPayfaceCallback {
                    objects ->
                    if (!isSuccessInfo(objects)) {
                        return@IWxPayfaceCallback
                    }
                    val msg = Message.obtain()
                    msg.what = 200
                    msg.obj = "初始化成功"
                    mHandler.sendMessage(msg)
                })
    }

    override fun initEventAndData() {
        binding.mBtnBack.setOnClickListener { finish() }
        binding.mBtnInit.setOnClickListener { init() }
        binding.mBtnClose.setOnClickListener {
            // The toast is shown right after the release call without checking any result.
            WxPayFace.getInstance().releaseWxpayface(this)
            ToastUtil.show(this, "操作成功")
        }
        binding.mBtnRaw.setOnClickListener { getRaw() }
    }
}
