/*
 * Test screen for a face SDK reached through AdManager, with buttons that initialise it, release
 * it and request auth info. SDK results arrive in FaceCallback.onResponse and are checked by
 * checkResponse. Outcomes are sent as Messages to a Handler, so the toast or log line is produced
 * in handleMessage. A what of 200 means success and shows a toast; any other what, including the
 * default 0 used by checkResponse failures, is written to the log as HTML.
 */
package vi.com.temon.ui.set

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Message
import android.os.RemoteException
import android.view.View
import d2.AdManager
import d2.FaceCallback
import e5.SimpleActivity
import kotlinx.android.synthetic.main.activity_test_wx_face.*
import l5.TimeUtils
import vi.com.temon.R
import w5.LogUtils
import w5.ToastUtil

class WXFaceTestActivity : SimpleActivity() {

    /**
     * Both keys are read from every response map, and the value under return_code must equal
     * "SUCCESS".
     */
    private val returnCodeKey = "return_code"
    private val returnMsgKey = "return_msg"

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so
     * messages posted from SDK callbacks are handled on that thread.
     */
    @SuppressLint("HandlerLeak")
    private val handler = MessageHandler()

    class MessageHandler : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Cast to String without a check, so every sender must put a String in obj.
            val content = msg.obj as String
            when (msg.what) {
                200 -> ToastUtil.success(content)
                else -> LogUtils.logHtml("<font color=#ffffff>[${TimeUtils.timeString()}]【人脸支付】$content<font/>")
            }
        }
    }

    override fun getLayoutId() = R.layout.activity_test_wx_face

    override fun initView() {
        mBtnBack.setOnClickListener { v -> onBackClick(v) }
        mBtnInit.setOnClickListener { v -> onInitClick(v) }
        mBtnClose.setOnClickListener { v -> onCloseClick(v) }
        mBtnRaw.setOnClickListener { v -> onRawClick(v) }
    }

    private fun onBackClick(v: View) {
        finish()
    }

    private fun onInitClick(v: View) {
        initFace()
    }

    private fun onCloseClick(v: View) {
        // The success toast is shown as soon as the release call returns, whatever the SDK does
        // afterwards.
        AdManager.getInstance().releaseFaceSdk(this)
        ToastUtil.success("操作成功")
    }

    private fun onRawClick(v: View) {
        fetchAuthInfo()
    }

    fun initFace() {
        // An empty parameter map is passed to the SDK.
        val params: Map<Any, Any> = HashMap()
        AdManager.getInstance().initFaceSdk(this, params, object : FaceCallback {
            @Throws(RemoteException::class)
            override fun onResponse(info: Map<Any, Any>?) {
                if (!checkResponse(info)) {
                    return
                }
                val msg = Message.obtain()
                msg.what = 200
                msg.obj = "初始化成功"
                handler.sendMessage(msg)
            }
        })
    }

    private fun fetchAuthInfo() {
        AdManager.getInstance().requestAuthInfo(object : FaceCallback {
            @Throws(RemoteException::class)
            override fun onResponse(result: Map<Any, Any>?) {
                if (!checkResponse(result)) {
                    return
                }
                val rawdata = result!!["rawdata"] as String?
                val data = Message.obtain()
                data.what = 200
                data.obj =  "Get authinfo SUC"
                handler.sendMessage(data)
            }
        })
    }

    /**
     * Returns true only for a non-null map whose return_code equals "SUCCESS". Failures post a
     * message with what left at 0, so it is logged rather than toasted, and print a stack trace
     * without throwing.
     */
    private fun checkResponse(info: Map<Any, Any>?): Boolean {
        if (info == null) {
            val data = Message.obtain()
            data.obj = "调用返回为空"
            handler.sendMessage(data)
            RuntimeException("调用返回为空").printStackTrace()
            return false
        }
        val msg = info[returnMsgKey]
        val code = info[returnCodeKey]
        // For example, a map with return_code "FAIL" and return_msg "x" logs "msg=x ,code=FAIL"; a
        // code that is not a String also fails this comparison.
        if (code == null || code != "SUCCESS") {
            val data = Message.obtain()
            data.obj = "调用返回非成功信息: msg=$msg ,code=$code"
            handler.sendMessage(data)
            RuntimeException("调用返回非成功信息: $msg").printStackTrace()
            return false
        }
        return true
    }
}
