/*
 * Shows a full-screen dialog where the user enters a coupon code on an on-screen keypad and
 * submits it to CouponApis for redemption. Builder.show adds at most one instance per
 * FragmentManager under TAG. initView and initListener wire the keypad callbacks, start the
 * blinking caret and start a 30-second inactivity countdown that closes the dialog. Each
 * submission sets the busy flag, shows a loading view and sends a request ID kept in companion
 * state, so submitting the same code again reuses that ID until a success or failure clears it.
 * The result status picks a success, manual-review or confirming message that keeps the dialog
 * open; failures and errors show a toast and dismiss it.
 */
package vi.com.temon.ui.view

import android.content.DialogInterface
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import com.syravio.temon_base.base.BaseDialogFragment
import com.syravio.temon_base.model.http.response.HttpResponse
import com.syravio.temon_base.widget.LoadViiew
import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.util.UUID
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import com.syravio.temon_base.helper.util.Logger
import unnamed.AppInfoProvider
import unnamed.showFragmentResToast
import unnamed.showFragmentToast
import unnamed.withDefaults
import vi.com.temon.R
import vi.com.temon.databinding.DialogDouyinCouponBinding
import vi.com.temon.model.bean.DouyinCouponRedeemReq
import vi.com.temon.model.bean.DouyinCouponResultBean
import vi.com.temon.model.http.api.CouponApis

/**
 * 抖音团购券核销弹窗。
 */
class DouyinCouponDialog : BaseDialogFragment<DialogDouyinCouponBinding>(
    BaseDialogFragment.DialogPosition.CENTER,
    false,
    false,
    0.7f
), KoinComponent {

    /**
     * Holds the dismiss callback and creates the dialog; the dialog keeps this Builder and reads
     * the callback when it is dismissed.
     */
    class Builder {
        var mOnDismissListener: (() -> Unit)? = null

        fun setOnDismissListener(listener: (() -> Unit)?): Builder {
            mOnDismissListener = listener
            return this
        }

        fun show(manager: FragmentManager) {
            // Does nothing if the manager can no longer commit or a dialog tagged TAG already
            // exists, so repeated calls produce one dialog.
            if (manager.isStateSaved || manager.isDestroyed || manager.findFragmentByTag(TAG) != null) {
                return
            }
            DouyinCouponDialog()
                .apply { builder = this@Builder }
                .show(manager, TAG)
        }
    }

    /**
     * Set only by Builder.show and cleared in onDestroyView.
     */
    private var builder: Builder? = null
    private val couponApis: CouponApis by inject()
    /**
     * Holds the redeem subscription; it is cleared on dismiss and on view destruction, which
     * disposes any request still in flight.
     */
    private val disposables = CompositeDisposable()
    private var loadingView: LoadViiew? = null
    private var inactivityTimer: CountDownTimer? = null
    private var caretAnimation: Animation? = null
    /**
     * True from submission until a status result arrives. While true, the input box cannot reopen
     * the keypad, touches do not restart the countdown, and new submissions are ignored.
     */
    private var isBusy = false

    override fun getDialogStyleId(): Int = com.syravio.temon_mainboard.R.style.BaseDialogStyle

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): DialogDouyinCouponBinding {
        return DialogDouyinCouponBinding.inflate(inflater, container, false)
    }

    override fun initView() {
        binding.mTvTitle.setText(R.string.douyin_coupon_title)
        binding.mCouponKeyboard.onInputChanged = ::onCouponCodeChanged
        binding.mCouponKeyboard.onConfirm = ::submitCouponCode
        binding.mInputBox.setOnClickListener {
            if (!isBusy) {
                binding.mCouponKeyboard.isVisible = true
            }
        }
        // Runs the change handler once with the keypad's current text, so the code label and caret
        // position are correct before any key is pressed.
        onCouponCodeChanged(binding.mCouponKeyboard.currentInput())
        startCaretBlink()
        restartInactivityTimer()
    }

    override fun initListener() {
        // Any interaction restarts the countdown, except while a request is pending, when setBusy
        // has already cancelled the timer.
        binding.root.setOnUserInteractionListener {
            if (!isBusy) {
                restartInactivityTimer()
            }
        }
        binding.mBtnClose.setOnClickListener {
            dismissAllowingStateLoss()
        }
        binding.mBtnConfirm.setOnClickListener {
            submitCouponCode(binding.mCouponKeyboard.currentInput())
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Sets the window to match the parent in both directions after the base class has set up
        // the dialog.
        dialog?.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
    }

    override fun onDestroyView() {
        // Releases the subscriptions, loading view, timer and caret animation before the base
        // class tears down the view, so none of their callbacks reach released views.
        disposables.clear()
        hideLoadingDialog()
        inactivityTimer?.cancel()
        inactivityTimer = null
        binding.mCaret.clearAnimation()
        caretAnimation = null
        // 手动清空各视图上的监听器。
        binding.root.setOnUserInteractionListener(null)
        binding.mCouponKeyboard.onInputChanged = null
        binding.mCouponKeyboard.onConfirm = null
        binding.mInputBox.setOnClickListener(null)
        binding.mBtnClose.setOnClickListener(null)
        binding.mBtnConfirm.setOnClickListener(null)
        builder?.mOnDismissListener = null
        builder = null
        super.onDestroyView()
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Repeats the cleanup done in onDestroyView because a dismissal can arrive on its own; the
        // builder callback runs only after the base dismissal.
        disposables.clear()
        hideLoadingDialog()
        inactivityTimer?.cancel()
        inactivityTimer = null
        super.onDismiss(dialog)
        builder?.mOnDismissListener?.invoke()
    }

    /**
     * Mirrors the typed text in the label and places the caret view beside it.
     */
    private fun onCouponCodeChanged(text: String) {
        binding.mTvCouponCode.text = text

        // 光标贴在文本右侧；输入为空时放在提示文字左侧。
        val inputBox = binding.mInputBox
        // Deferred until after layout. A box width of zero or less means no layout has happened
        // yet, and the caret is left unchanged.
        inputBox.post {
            if (inputBox.width <= 0) return@post

            val caretView = binding.mCaret
            caretView.isVisible = true
            val measuredTextWidth = if (text.isEmpty()) {
                val hintText = binding.mTvCouponCode.hint?.toString().orEmpty()
                binding.mTvCouponCode.paint.measureText(hintText)
            } else {
                binding.mTvCouponCode.paint.measureText(text)
            }
            val gap = 2f * resources.displayMetrics.density
            val caretWidth = caretView.layoutParams.width
            // With an empty code the caret sits left of the centred hint; otherwise it sits right
            // of the centred text. Example: box 300, text 100, density 2 (gap 4), caret 4 gives
            // 100 + 100 + 4 = 204. Empty with a 120-wide hint gives 90 - 4 - 4 = 82.
            val left = if (text.isEmpty()) {
                ((inputBox.width - measuredTextWidth) / 2f) - gap - caretWidth
            } else {
                ((inputBox.width - measuredTextWidth) / 2f) + measuredTextWidth + gap
            }
            // The clamp keeps the caret fully inside the box when the text is wider than the box.
            caretView.translationX = left.coerceIn(0f, (inputBox.width - caretWidth).toFloat())
        }
    }

    private fun submitCouponCode(input: String) {
        // Ignored while a request is pending; a code that is empty after trimming only shows a
        // toast.
        if (isBusy) return
        val couponCode = input.trim()
        if (couponCode.isEmpty()) {
            showFragmentResToast(R.string.douyin_coupon_input_empty)
            return
        }

        // The ID is reused only for the same trimmed code with a non-blank stored ID. Example:
        // submitting "A1" twice sends one ID; submitting "A2" in between replaces it.
        val reused = couponCode == pendingCouponCode && !pendingRequestId.isNullOrBlank()
        val requestId = if (reused) {
            pendingRequestId!!
        } else {
            // 相同券码再次提交时复用上一请求 ID，否则生成新的随机 ID。
            UUID.randomUUID().toString()
        }
        // Stored before sending. A network error does not clear it, so retrying the same code
        // sends the same ID.
        pendingRequestId = requestId
        pendingCouponCode = couponCode
        // Setting the busy flag first disables confirm, hides the keypad and cancels the countdown
        // before the loading view appears.
        setBusy(true)
        showLoadingDialog()
        Logger.d(TAG_LOG, "提交团购券核销: requestId=$requestId 复用原请求=$reused")

        val request = DouyinCouponRedeemReq().apply {
            this.imei = AppInfoProvider.getImei()
            this.requestId = requestId
            this.couponCode = couponCode
        }
        // Added to disposables so that dismissing the dialog disposes the request.
        disposables.add(
            couponApis.redeemCoupon(request)
                .withDefaults()
                .subscribe(
                    { response -> onRedeemResponse(response) },
                    { throwable -> onRedeemError(throwable) }
                )
        )
    }

    private fun onRedeemResponse(response: HttpResponse<DouyinCouponResultBean>) {
        // A request-level failure closes the dialog; only a successful response is routed by its
        // business status.
        if (response.isSuccess()) {
            handleBusinessResult(response.data)
        } else {
            Logger.d(TAG_LOG, "兑换请求级失败: ${response.message.orEmpty()}")
            endWithFailure(response.message)
        }
    }

    /**
     * The stored request ID is kept and the busy flag is not reset, because the dialog closes
     * right after the toast.
     */
    private fun onRedeemError(throwable: Throwable) {
        Logger.e(TAG_LOG, "兑换请求异常: ${throwable.message.orEmpty()}")
        hideLoadingDialog()
        showFragmentToast(getString(R.string.douyin_coupon_network_error))
        dismissAllowingStateLoss()
    }

    private fun handleBusinessResult(result: DouyinCouponResultBean?) {
        // A null result or an unrecognised status counts as a failure, using the result's message
        // if there is one.
        when (result?.status) {
            STATUS_SUCCEEDED -> showSuccess(result)
            STATUS_MANUAL_REVIEW -> showManualReview()
            STATUS_PROCESSING -> showConfirmingState()
            else -> endWithFailure(result?.message)
        }
    }

    /**
     * Only this state and failure clear the stored request. Manual review and processing keep it,
     * so submitting the same code again reuses its ID.
     */
    private fun showSuccess(result: DouyinCouponResultBean?) {
        clearPendingRequest()
        finishProcessing()
        val productName = result?.productName?.trim().orEmpty()
        // A blank or missing product name falls back to the plain success text.
        val highlight = if (productName.isEmpty()) {
            getString(R.string.coupon_state_success)
        } else {
            getString(R.string.coupon_state_success_with_product, productName)
        }
        showStatusText(highlight, com.syravio.temon_mainboard.R.color.app_green)
    }

    private fun showManualReview() {
        // Keeps the dialog open; finishProcessing re-enables input and restarts the countdown.
        finishProcessing()
        showStatusText(getString(R.string.coupon_state_manual_review), com.syravio.temon_mainboard.R.color.app_red)
    }

    private fun showConfirmingState() {
        finishProcessing()
        showStatusText(getString(R.string.coupon_state_confirming), com.syravio.temon_mainboard.R.color.black_common)
    }

    private fun endWithFailure(message: String?) {
        hideLoadingDialog()
        clearPendingRequest()
        // A null or blank server message is replaced by the generic failure text.
        val text = message?.takeIf { it.isNotBlank() } ?: getString(R.string.coupon_state_failed)
        Logger.d(TAG_LOG, "核销失败结束: $text")
        showFragmentToast(text)
        // 核销失败后直接关闭弹窗。
        dismissAllowingStateLoss()
    }

    /**
     * Order matters: the loading view is hidden, then setBusy(false) shows the countdown, enables
     * confirm and restarts the timer, and finally the keypad is hidden and emptied.
     */
    private fun finishProcessing() {
        hideLoadingDialog()
        setBusy(false)
        binding.mCouponKeyboard.isVisible = false
        binding.mCouponKeyboard.clearInput()
    }

    private fun setBusy(busy: Boolean) {
        // Returns when the state is unchanged, so a repeated call does not restart the timer or
        // toggle views again.
        if (isBusy == busy) return
        isBusy = busy
        if (busy) {
            inactivityTimer?.cancel()
            binding.mCouponKeyboard.isVisible = false
            binding.mTvCountdown.isVisible = false
            binding.mBtnConfirm.isEnabled = false
        } else {
            binding.mTvCountdown.isVisible = true
            binding.mBtnConfirm.isEnabled = true
            restartInactivityTimer()
        }
    }

    private fun showStatusText(text: CharSequence, colorResId: Int) {
        binding.mTvStatus.text = text
        binding.mTvStatus.setTextColor(ContextCompat.getColor(requireContext(), colorResId))
        binding.mTvStatus.isVisible = true
    }

    private fun startCaretBlink() {
        // Fades from opaque to transparent over 600 ms and back, repeating forever, which gives a
        // 1.2-second blink.
        val animation = AlphaAnimation(1f, 0f).apply {
            duration = 600L
            repeatMode = Animation.REVERSE
            repeatCount = Animation.INFINITE
        }
        caretAnimation = animation
        binding.mCaret.startAnimation(animation)
    }

    private fun restartInactivityTimer() {
        // Cancels the old timer first so that only one timer can fire onFinish. The full value is
        // shown at once so the text is correct before the first tick.
        inactivityTimer?.cancel()
        updateCountdown(INACTIVITY_TIMEOUT_SECONDS)
        inactivityTimer = object : CountDownTimer(INACTIVITY_TIMEOUT_SECONDS * 1000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // Rounds up to whole seconds: 29,400 ms left shows 30, and 1 ms left shows 1.
                val seconds = (millisUntilFinished + 999L) / 1000L
                updateCountdown(seconds)
            }

            override fun onFinish() {
                updateCountdown(0L)
                // Dismisses only while the fragment is still attached.
                if (isAdded) {
                    dismissAllowingStateLoss()
                }
            }
        }.start()
    }

    private fun updateCountdown(seconds: Long) {
        binding.mTvCountdown.text = getString(R.string.douyin_coupon_auto_close, seconds)
    }

    private fun showLoadingDialog() {
        // Keeps a single loading view; a stale one that is no longer showing is dismissed and
        // replaced.
        if (loadingView?.isShowing == true) return
        hideLoadingDialog()
        // If mContext is null, no loading view appears, but the request is still sent.
        val context = mContext ?: return
        loadingView = LoadViiew.Builder(context)
            .setMessage(getString(R.string.douyin_coupon_loading))
            .setCancelable(false)
            .setCancelOutside(false)
            .create()
            .also { it?.show() }
    }

    private fun hideLoadingDialog() {
        loadingView?.dismiss()
        loadingView = null
    }

    private fun clearPendingRequest() {
        // After this, the next submission always gets a fresh random ID.
        pendingRequestId = null
        pendingCouponCode = null
    }

    companion object {
        const val TAG = "DouyinCouponDialog"
        private const val TAG_LOG = "[NORMAL][DouyinCoupon]"
        /**
         * Also the starting value shown in the countdown text.
         */
        private const val INACTIVITY_TIMEOUT_SECONDS = 30L

        private const val STATUS_SUCCEEDED = "SUCCEEDED"
        private const val STATUS_PROCESSING = "PROCESSING"
        private const val STATUS_MANUAL_REVIEW = "MANUAL_REVIEW"
        // 相同券码再次提交时复用 requestId；改变券码则换新 ID。
        private var pendingRequestId: String? = null
        private var pendingCouponCode: String? = null
    }
}
