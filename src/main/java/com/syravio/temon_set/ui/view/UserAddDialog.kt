/*
 * A centred dialog fragment with a title, name and password inputs, and optional cancel and
 * confirm buttons, all configured through its nested Builder. Builder collects texts, callbacks
 * and an optional countdown. build creates the dialog and stores the builder in sBuilder, which
 * initView later reads to fill the views and wire the buttons. The confirm callback gets the
 * clicked view and the current input texts, and either button dismisses after its callback runs. A
 * positive countdown starts a CountDownTimer that shows the remaining seconds on the cancel button
 * and acts as a cancel when it runs out; destroying the view cancels the timer.
 */
package com.syravio.temon_set.ui.view

import android.content.DialogInterface
import android.os.CountDownTimer
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import com.syravio.temon_base.base.BaseDialogFragment
import com.syravio.temon_set.R
import com.syravio.temon_set.databinding.UserAddDialogBinding

/**
 * 添加用户弹窗
 */
class UserAddDialog : BaseDialogFragment<UserAddDialogBinding>(BaseDialogFragment.DialogPosition.CENTER, true) {

    private val dialogStyleId: Int = R.style.BaseDialogStyle

    /**
     * 提供dialog的主题样式
     */
    override fun getDialogStyleId(): Int {
        return dialogStyleId
    }

    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): UserAddDialogBinding {
        return UserAddDialogBinding.inflate(inflater, container, false)
    }

    override fun initListener() {

    }

    override fun initView() {
        // When sBuilder is null, the layout stays as inflated: nothing is filled in and no button
        // is wired.
        sBuilder?.let {
            // title
            if (TextUtils.isEmpty(it.mTitle)) {
                // INVISIBLE keeps the title's space, so the dialog's height does not change when
                // there is no title.
                binding.title.visibility = View.INVISIBLE
            } else {
                binding.title.visibility = View.VISIBLE
                binding.title.text = it.mTitle
            }
            // input
            if (!TextUtils.isEmpty(it.mName)){
                // The fields are prefilled only for non-empty values; otherwise the layout's own
                // hint or text remains.
                binding.nameInput.setText(it.mName)
            }
            if (!TextUtils.isEmpty(it.mPwd)){
                binding.pwdInput.setText(it.mPwd)
            }

            // 取消按钮
            if (TextUtils.isEmpty(it.mNegativeButtonText)) {
                binding.negativeButton.visibility = View.GONE
            } else {
                binding.negativeButton.visibility = View.VISIBLE
                binding.negativeButton.text = it.mNegativeButtonText
                // Inside this lambda, it is the builder, not the clicked view; the view parameter
                // is ignored.
                binding.negativeButton.setOnClickListener { _ ->
                    it.mNegativeButtonListener?.invoke()
                    dismiss()
                }
            }

            // 确定按钮
            if (TextUtils.isEmpty(it.mPositiveButtonText)) {
                binding.positiveButton.visibility = View.GONE
            } else {
                binding.positiveButton.visibility = View.VISIBLE
                binding.positiveButton.text = it.mPositiveButtonText
                binding.positiveButton.setOnClickListener { view ->
                    val name = binding.nameInput.text.toString()
                    val pwd = binding.pwdInput.text.toString()
                    it.mPositiveButtonListener?.invoke(view, name,pwd)
                    dismiss()
                }
            }

            // 倒计时
            if (it.mCountDownTime > 0) {
                // A countdown of zero or less starts no timer.
                startCustomCountdown(it.mCountDownTime)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancelling here stops onTick and onFinish from touching binding, or dismissing, after
        // the view is gone.
        mCountdownTimer?.cancel()
        mCountdownTimer = null
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
    }

    /**
     * 倒计时
     */
    private var mCountdownTimer: CountDownTimer? = null
    fun startCustomCountdown(seconds: Int) {
        // Long multiplication avoids Int overflow; for example, 10 seconds gives 10000 ms.
        val millis = seconds * 1000L
        mCountdownTimer = object : CountDownTimer(millis, 1000) {

            override fun onTick(millisUntilFinished: Long) {
                // Whole seconds are found by integer division. For example, with text "Cancel" and
                // 9500 ms left, this shows "Cancel9s".
                binding.negativeButton.text = "${sBuilder?.mNegativeButtonText}${millisUntilFinished / 1000}s"
            }

            override fun onFinish() {
                // A countdown that runs out is handled like pressing cancel: the negative callback
                // runs, then the dialog dismisses.
                sBuilder?.mNegativeButtonListener?.invoke()
                dismiss()
            }

        }.also {
            it.start()
        }
    }

    /**
     * Each setter stores its value as given and returns the same builder so calls can be chained;
     * nothing is validated.
     */
    class Builder {

        var mName: String? = null

        var mPwd: String? = null

        var mTitle: String? = null

        var mPositiveButtonText: String? = null
        var mPositiveButtonListener: ((View, String, String) -> Unit)? = null

        var mNegativeButtonText: String? = null
        var mNegativeButtonListener: (() -> Unit)? = null

        /**
         * 倒计时（秒），计时结束后若未点击按钮，会默认调用取消按钮的回调
         */
        var mCountDownTime: Int = 0


        fun setTitle(title: String?): Builder {
            mTitle = title
            return this
        }

        fun setName(name: String?): Builder {
            mName = name
            return this
        }

        fun setPwd(pwd: String?): Builder {
            mPwd = pwd
            return this
        }

        /**
         * The value is in seconds; startCustomCountdown converts it to milliseconds.
         */
        fun setCountDownTime(countDownTime:Int): Builder{
            mCountDownTime = countDownTime
            return this
        }

        /**
         * 设置确定按钮文本以及监听
         */
        fun setPositiveButton(text: String, listener: ((View, String, String) -> Unit)?): Builder {
            mPositiveButtonText = text
            mPositiveButtonListener = listener
            return this
        }

        /**
         * 设置取消按钮文本以及监听
         */
        fun setNegativeButton(text: String, listener: (() -> Unit)?): Builder {
            mNegativeButtonText = text
            mNegativeButtonListener = listener
            return this
        }

        /**
         * 建立弹窗对象
         * @return 弹窗对象
         */
        fun build(): UserAddDialog {
            return UserAddDialog().also {
                // A retained instance survives configuration changes, so the sBuilder reference
                // set next, which is not saved in instance state, is kept.
                it.retainInstance = true
                it.sBuilder = this
            }
        }

        /**
         * 直接显示Dialog
         */
        fun show(manager: FragmentManager) {
            // Each call builds a new dialog and shows it under the fragment tag "UserAddDialog".
            build().show(manager, "UserAddDialog")
        }

    }

    /**
     * This is the shared configuration read by initView and by the timer callbacks; only build
     * assigns it.
     */
    private var sBuilder: Builder? = null

}
