package vi.com.temon.ui.view

import android.os.CountDownTimer
import android.text.InputFilter
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import com.syravio.temon_base.base.BaseDialogFragment
import com.syravio.temon_base.helper.util.RQcodeUtils
import unnamed.AppInfoProvider
import vi.com.temon.R
import vi.com.temon.databinding.DialogLoginAdminBinding

class LoginAdminDialog : BaseDialogFragment<DialogLoginAdminBinding>(
    dialogPosition = DialogPosition.CENTER,
    canceledOnTouchOutside = false
) {
    enum class LoginType {
        QR, ACCOUNT, OFFLINE_CODE
    }

    // 构建者
    private var sBuilder: Builder? = null

    private var loginType: LoginType = LoginType.QR

    // 定时器
    private var mCountdownTimer: CountDownTimer? = null

    override fun getDialogStyleId(): Int {
        return R.style.MyDialogFragmentTheme
    }

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): DialogLoginAdminBinding {
        return DialogLoginAdminBinding.inflate(inflater, container, false)
    }

    override fun initView() {
        // Without a builder nothing is bound, and the dialog keeps its bare layout.
        val builder = sBuilder ?: return

        binding.mEtName.setText(builder.mName ?: "")
        binding.mEtPwd.setText(builder.mPwd?: "")

        // 仅账号密码登录
        if (builder.mAccountOnly) {
            showAccountLogin(true)
        }
        else {
            showQrLogin()

            // 显示二维码
            val sn = AppInfoProvider.getDeviceId() ?: ""
            val url = RQcodeUtils.createWXQR(sn, 1, "")

            val qrBitmap = RQcodeUtils.createQRImage(requireContext(), url, R.mipmap.ic_logo)
            binding.mIvQr.setImageBitmap(qrBitmap)
        }

        // 取消
        if (builder.mNegativeButtonText.isNullOrEmpty()) {
            binding.mBtnNegative.visibility = View.GONE
        }
        else {
            binding.mBtnNegative.visibility = View.VISIBLE
            binding.mBtnNegative.text = builder.mNegativeButtonText
            binding.mBtnNegative.setOnClickListener {
                builder.mNegativeButtonListener?.invoke()
                dismissAllowingStateLoss()
            }
        }

        // 确定
        val showPositive = builder.mPositiveButtonText.isNullOrEmpty()
        binding.mBtnPosition.also {
            if (showPositive) {
                it.visibility = View.GONE
            }
            else {
                it.visibility = View.VISIBLE
                it.text = builder.mPositiveButtonText
                it.setOnClickListener { v ->
                    val name = if (loginType == LoginType.ACCOUNT) binding.mEtName.text.toString() else null
                    val pwd = binding.mEtPwd.text.toString()
                    builder.mPositiveButtonListener?.invoke(v, name, pwd, loginType)
                    // Allowing state loss keeps a tap after the state is saved from throwing.
                    dismissAllowingStateLoss()
                }
            }
        }

        // Zero or less means no countdown, and the dialog stays until a button is pressed.
        if (builder.mCountDownTime > 0) {
            startCustomCountdown(builder.mCountDownTime)
        }
    }

    override fun initListener() {
        // 切换输入模式
        binding.mTvAccount.setOnClickListener {
            // 先检查builder是否存活
            val builder = sBuilder ?: return@setOnClickListener
            // 模式切换
            when (loginType) {
                LoginType.ACCOUNT -> {
                    // With accountOnly the switch is hidden in this mode, so there is no way back
                    // to QR.
                    if (!builder.mAccountOnly)
                        showQrLogin()
                }
                LoginType.QR -> {
                    showAccountLogin(false)
                }
                LoginType.OFFLINE_CODE -> {
                    // Passing accountOnly keeps the QR switch hidden when returning from offline
                    // mode.
                    showAccountLogin(builder.mAccountOnly)
                }
            }
        }

        // 离线码输入
        binding.mTvOfflineCode.setOnClickListener {
            showOfflineCodeLogin()
        }
    }

    /**
     * 显示账号登录
     * @param accountOnly 是否仅显示账号登录
     */
    private fun showAccountLogin(accountOnly: Boolean) {
        loginType = LoginType.ACCOUNT

        // 控制视图
        binding.mLayoutQr.visibility = View.GONE
        binding.mLayoutInput.visibility = View.VISIBLE
        binding.mTvOfflineDevice.visibility = View.GONE

        // 控制输入框
        binding.mEtName.visibility = View.VISIBLE
        // Account mode allows up to 20 characters and masks the input.
        binding.mEtPwd.filters = arrayOf(InputFilter.LengthFilter(20))
        binding.mEtPwd.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        binding.mEtPwd.hint = getString(R.string.start_end_pwd_admin_hint)

        // 标题
        binding.mTvTitle.text = getString(R.string.start_end_title_account)

        // 控制控制按钮
        if (accountOnly) binding.mTvAccount.visibility = View.GONE
        else {
            binding.mTvAccount.visibility = View.VISIBLE
            binding.mTvAccount.text = getString(R.string.start_end_change_login_qr)
        }

        // 显示离线码入口
        binding.mTvOfflineCode.visibility = View.VISIBLE
    }

    /**
     * 显示离线码
     */
    private fun showOfflineCodeLogin() {
        loginType = LoginType.OFFLINE_CODE

        // 控制视图
        binding.mLayoutQr.visibility = View.GONE
        binding.mLayoutInput.visibility = View.VISIBLE

        // 控制输入框
        binding.mEtName.visibility = View.GONE
        // Offline codes are digits only, up to 16. Clearing the field keeps a typed password from
        // being sent as a code.
        binding.mEtPwd.filters = arrayOf(InputFilter.LengthFilter(16))
        binding.mEtPwd.inputType = InputType.TYPE_CLASS_NUMBER
        binding.mEtPwd.setText("")
        binding.mEtPwd.hint = getString(R.string.start_end_pwd_offline_code_hint)

        // 标题
        binding.mTvTitle.text = getString(R.string.start_end_title_offline_code)

        // 控制控制按钮
        binding.mTvAccount.visibility = View.VISIBLE
        binding.mTvAccount.text = getString(R.string.start_end_change_login_account)

        // 隐藏离线码入口
        binding.mTvOfflineCode.visibility = View.GONE

        // 显示离线设备id
        val id = sBuilder?.mOfflineDeviceId?.let { if (it.isBlank()) null else it } ?: "--"
        binding.mTvOfflineDevice.visibility = View.VISIBLE
        binding.mTvOfflineDevice.text = getString(R.string.start_end_title_offline_device, id)
    }

    /**
     * 显示二维码登录
     */
    private fun showQrLogin() {
        loginType = LoginType.QR

        // 控制视图
        binding.mLayoutQr.visibility = View.VISIBLE
        binding.mLayoutInput.visibility = View.GONE

        // 标题
        binding.mTvTitle.text = getString(R.string.start_end_title_qr)

        // 切换登录方法
        binding.mTvAccount.visibility = View.VISIBLE
        binding.mTvAccount.text = getString(R.string.start_end_change_login_account)

        // 显示离线码入口
        binding.mTvOfflineCode.visibility = View.VISIBLE
    }

    /**
     * Seconds come from the builder; 30 gives a 30000 ms timer ticking every second. Integer
     * division floors, so 2999 ms left shows "2s".
     */
    private fun startCustomCountdown(time: Int) {
        val countdownTime = time * 1000L
        val countdownInterval = 1000L // 每秒更新一次

        mCountdownTimer = object : CountDownTimer(countdownTime, countdownInterval) {
            override fun onTick(millisUntilFinished: Long) {
                val secondsLeft = millisUntilFinished / 1000
                binding.mTvTime.text = "${secondsLeft}s"
            }

            // Running out counts as a cancel: the negative callback runs even when no cancel
            // button is shown. The isAdded check skips dismissing a dialog already removed.
            override fun onFinish() {
                sBuilder?.mNegativeButtonListener?.invoke()
                if (isAdded) dismissAllowingStateLoss()
            }
        }.start()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancelled here so no later tick writes to a view that has been destroyed.
        mCountdownTimer?.cancel()
        mCountdownTimer = null
        
        // 清理资源，帮助GC
        binding.mIvQr.setImageDrawable(null)

        // 清理builder中的所有监听器
        sBuilder?.apply {
            mPositiveButtonListener = null
            mNegativeButtonListener = null
        }

        sBuilder = null
    }

    // 弹窗生成者
    class Builder {

        var mName: String? = null
        var mPwd: String? = null
        var mAccountOnly: Boolean = false

        var mPositiveButtonText: String? = null
        var mPositiveButtonListener: ((View, String?, String, LoginType) -> Unit)? = null
        var mNegativeButtonText: String? = null
        var mNegativeButtonListener: (() -> Unit)? = null
        var mOfflineDeviceId: String? = null
        var mCountDownTime: Int = 0    // 倒计时（秒）

        /**
         * 设置账号
         */
        fun setName(name: String?) = apply { mName = name }

        /**
         * 设置密码
         */
        fun setPwd(pwd: String?) = apply { mPwd = pwd }

        /**
         * 设置仅账号密码登录
         */
        fun setAccountOnly(accountOnly: Boolean) = apply { mAccountOnly = accountOnly }

        fun setOfflineDeviceId(deviceId: String?) = apply { mOfflineDeviceId = deviceId }

        /**
         * 设置确定
         */
        fun setPositiveButton(
            text: String,
            listener: ((View, String?, String, LoginType) -> Unit)?
        ) = apply {
            mPositiveButtonText = text
            mPositiveButtonListener = listener
        }

        /**
         * 设置取消
         */
        fun setNegativeButton(text: String, listener: (() -> Unit)?) = apply {
            mNegativeButtonText = text
            mNegativeButtonListener = listener
        }

        /**
         * 设置倒计时（秒）
         */
        fun setCountDownTime(seconds: Int) = apply { mCountDownTime = seconds }

        /**
         * 构建
         */
        fun build(): LoginAdminDialog = LoginAdminDialog().apply { sBuilder = this@Builder }

        /**
         * 显示
         */
        fun show(manager: FragmentManager) {
            // Showing after the state is saved, or on a destroyed manager, would make the commit
            // throw, so the call does nothing.
            if (manager.isDestroyed || manager.isStateSaved) return

            build().show(manager, "LoginAdminDialog")
        }
    }
}
