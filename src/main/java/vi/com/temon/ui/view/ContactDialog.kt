/*
 * A centered dialog that shows a QR image loaded from the device's kfqr value and, when the
 * builder sets a positive countdown, a seconds counter. When the counter runs out, the
 * negative-button callback runs and the dialog dismisses itself. Every dismissal outside a
 * configuration change then calls the dismiss callback. Builder values reach the dialog through
 * the sBuilder reference set in build(). That reference survives rotation because the instance is
 * retained.
 */
package vi.com.temon.ui.view

import android.content.DialogInterface
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import com.syravio.temon_base.base.BaseDialogFragment
import com.syravio.temon_base.model.bean.DeviceBean
import unnamed.loadImage
import vi.com.temon.R
import vi.com.temon.databinding.DialogContactBinding

class ContactDialog : BaseDialogFragment<DialogContactBinding>(BaseDialogFragment.DialogPosition.CENTER, true) {

    private var sBuilder: Builder? = null
    private var mCountdownTimer: CountDownTimer? = null

    override fun getDialogStyleId(): Int = R.style.dialogFragmentCustomTheme

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): DialogContactBinding {
        return DialogContactBinding.inflate(inflater, container, false)
    }

    override fun initListener() {
    }

    override fun initView() {
        // Without a builder, no image is loaded and no countdown starts.
        sBuilder?.let { builder ->
            builder.mDeviceBean?.let { device ->
                binding.mIvQr.loadImage(requireContext(), device.kfqr)
            }
            // A countdown time of zero or less starts no timer, so the counter text is left as the
            // layout defines it.
            if (builder.mCountDownTime > 0) {
                startCustomCountdown(builder.mCountDownTime)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // 停止倒计时
        mCountdownTimer?.cancel()
        // With the timer cancelled and cleared, no further tick writes into the binding of a
        // destroyed view.
        mCountdownTimer = null
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs on every dismissal except a configuration change, including a timeout, after the
        // negative-button listener there.
        if (activity?.isChangingConfigurations != true) {
            sBuilder?.mDismissListener?.invoke()
        }
    }

    fun startCustomCountdown(seconds: Int) {
        mCountdownTimer = object : CountDownTimer(seconds * 1000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // The value is truncated, not rounded. For example, 9,600 ms left shows "9s", and
                // the final tick under one second shows "0s".
                binding.mTvCountDown.text = "${millisUntilFinished / 1000}s"
            }

            override fun onFinish() {
                // The negative callback serves as the timeout action. It runs before dismissal, so
                // it precedes the dismiss listener.
                sBuilder?.mNegativeButtonListener?.invoke()
                if (isAdded) {
                    dismissAllowingStateLoss()
                }
            }
        }.start()
    }

    class Builder {
        var mTitle: String? = null
        var mDeviceBean: DeviceBean? = null
        var mNegativeButtonText: String? = null
        var mNegativeButtonListener: (() -> Unit)? = null
        var mPositiveButtonText: String? = null
        var mPositiveButtonListener: ((view: View, callID: String, callPassword: String) -> Unit)? =
            null
        var mDismissListener: (() -> Unit)? = null
        var mCountDownTime = 0

        fun build(): ContactDialog {
            return ContactDialog().apply {
                // A retained instance keeps sBuilder and its callbacks across configuration
                // changes, which a newly created fragment would not have.
                setRetainInstance(true)
                sBuilder = this@Builder
            }
        }

        /**
         * The value is in seconds, and zero or less disables the countdown.
         */
        fun setCountDownTime(second: Int): Builder {
            mCountDownTime = second
            return this
        }

        fun setDevice(deviceBean: DeviceBean?): Builder {
            mDeviceBean = deviceBean
            return this
        }

        fun setOnDismissListener(listener: (() -> Unit)?): Builder {
            mDismissListener = listener
            return this
        }

        fun setNegativeButton(text: String, listener: (() -> Unit)?): Builder {
            mNegativeButtonText = text
            mNegativeButtonListener = listener
            return this
        }

        fun setPositiveButton(
            text: String,
            listener: ((view: View, callID: String, callPassword: String) -> Unit)?
        ): Builder {
            mPositiveButtonText = text
            mPositiveButtonListener = listener
            return this
        }

        fun setTitle(title: String?): Builder {
            mTitle = title
            return this
        }

        fun show(manager: FragmentManager) {
            // Each call builds and shows a new instance under the tag "ContactDialog", with no
            // check of the manager's state.
            build().show(manager, "ContactDialog")
        }
    }

}
