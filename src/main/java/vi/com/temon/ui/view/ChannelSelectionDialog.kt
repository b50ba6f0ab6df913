/*
 * A centered dialog that hosts the channel number pad and closes itself after 30 seconds without
 * interaction, showing the seconds left. Confirmed text goes to the builder's resolve callback. A
 * non-null Int is stored and the dialog dismisses, while null clears the pad and keeps the dialog
 * open. On dismissal the dismiss callback runs first, then the select callback with the stored
 * channel, if there is one. onDestroyView cancels the timer and drops every callback and the
 * builder reference.
 */
package vi.com.temon.ui.view

import android.content.DialogInterface
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import com.syravio.temon_base.base.BaseDialogFragment
import unnamed.showFragmentResToast
import vi.com.temon.R
import vi.com.temon.databinding.DialogChannelSelectionBinding

class ChannelSelectionDialog : BaseDialogFragment<DialogChannelSelectionBinding>(BaseDialogFragment.DialogPosition.CENTER, false, false, .7F) {
    private var selectedChannel: Int? = null
    private var builder: Builder? = null
    private var inactivityTimer: CountDownTimer? = null

    private fun updateCountdown(remainingSeconds: Long) {
        binding.mTvCountdown.text = getString(R.string.r110_dialog_channel_timeout_m, remainingSeconds)
    }

    fun restartInactivityTimer() {
        // Cancelling first keeps only one timer running. Otherwise an older timer could still
        // dismiss the dialog before the new 30-second window ends.
        inactivityTimer?.cancel()
        updateCountdown(INACTIVITY_TIMEOUT_SECONDS)

        inactivityTimer = object : CountDownTimer(INACTIVITY_TIMEOUT_SECONDS * 1000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // This rounds up to whole seconds. With 29,400 ms left the label shows 30, not 29,
                // and with 1 ms left it shows 1, leaving 0 to onFinish.
                val remainingSeconds = (millisUntilFinished + 999L) / 1000L
                updateCountdown(remainingSeconds)
            }

            override fun onFinish() {
                updateCountdown(0)
                // Dismissal is skipped when the fragment is no longer attached, so a late finish
                // does not act on a detached dialog.
                if (isAdded) {
                    dismissAllowingStateLoss()
                }
            }
        }.also { it.start() }
    }

    override fun getDialogStyleId(): Int = R.style.dialogFragmentCustomTheme

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): DialogChannelSelectionBinding =
        DialogChannelSelectionBinding.inflate(inflater, container, false)

    override fun initListener() {
        // Each interaction reported by the root view restarts the full 30-second window.
        binding.root.setOnUserInteractionListener {
            restartInactivityTimer()
        }
        binding.mBtnClose.setOnClickListener {
            dismissAllowingStateLoss()
        }
        binding.mChannelNumberPad.setOnConfirmListener { channel ->
            if (!channel.isBlank()) {
                // If the builder or its resolver is missing, resolved is null, so the pad is
                // cleared and the dialog stays open just as for an unknown channel.
                val resolved = builder?.mOnResolveChannelListener?.invoke(channel)
                if (resolved != null) {
                    // The channel is stored rather than delivered here, so the select callback
                    // runs from onDismiss, after the dismiss callback.
                    selectedChannel = resolved
                    dismissAllowingStateLoss()
                } else {
                    binding.mChannelNumberPad.clearInput()
                }
            } else {
                showFragmentResToast(R.string.r110_toast_please_enter_a_channel_number)
            }
        }
    }

    override fun initView() {
        binding.mTvTitle.setText(R.string.r110_dialog_channel_title)
        restartInactivityTimer()
    }

    override fun onDestroyView() {
        inactivityTimer?.cancel()
        inactivityTimer = null
        binding.root.setOnUserInteractionListener(null)
        binding.mChannelNumberPad.setOnConfirmListener(null)
        builder?.mOnResolveChannelListener = null
        builder?.mOnSelectListener = null
        builder?.mOnDismissListener = null
        builder = null
        super.onDestroyView()
    }

    override fun onDismiss(dialog: DialogInterface) {
        inactivityTimer?.cancel()
        inactivityTimer = null
        super.onDismiss(dialog)
        val currentBuilder: Builder? = builder
        val channel = selectedChannel
        // Resetting before the callbacks run stops a repeated onDismiss from delivering the same
        // channel twice.
        selectedChannel = null
        currentBuilder?.mOnDismissListener?.invoke()
        if (channel != null) {
            currentBuilder?.mOnSelectListener?.invoke(channel)
        }
    }

    class Builder {
        var mOnSelectListener: ((channel: Int) -> Unit)? = null
        var mOnDismissListener: (() -> Unit)? = null
        var mOnResolveChannelListener: ((channel: String) -> Int?)? = null

        /**
         * The builder is attached to the instance only by reference, so its callbacks are
         * reachable only through this dialog object.
         */
        fun build(): ChannelSelectionDialog = ChannelSelectionDialog().also { it.builder = this }

        fun setOnDismissListener(listener: (() -> Unit)?): Builder {
            mOnDismissListener = listener
            return this
        }

        fun setOnResolveChannelListener(listener: ((channel: String) -> Int?)?): Builder {
            mOnResolveChannelListener = listener
            return this
        }

        fun setOnSelectListener(listener: ((channel: Int) -> Unit)?): Builder {
            mOnSelectListener = listener
            return this
        }

        fun show(manager: FragmentManager) {
            // Showing commits a fragment transaction, which throws after state has been saved, so
            // the request is silently dropped in that state or on a destroyed manager.
            if (manager.isStateSaved || manager.isDestroyed) {
                return
            }
            // While a dialog with this tag is present, further show calls do nothing, so two pads
            // never stack.
            if (manager.findFragmentByTag(TAG) != null) {
                return
            }
            build().show(manager, TAG)
        }
    }

    companion object {
        const val TAG: String = "ChannelSelectionDialog"
        private const val INACTIVITY_TIMEOUT_SECONDS = 30L
    }
}
