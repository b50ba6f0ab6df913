/*
 * Shows an administrator login dialog with three modes (QR code, account and password, and numeric
 * temporary key) and passes the entered credentials to AdminLauncher for the session named in its
 * arguments. newInstance stores the session, device ID, QR permission, logo and an absolute
 * countdown deadline in the arguments. onCreate restores the mode, and initView builds that mode's
 * layout, wires the buttons and starts the remaining countdown. The close button, a back cancel
 * and an expired countdown each report cancellation at most once through notifyCancelled. Any
 * dismissal that is not a configuration change discards the session.
 */
package com.syravio.temon_set.ui.dialog

import android.os.Bundle
import android.os.CountDownTimer
import android.text.InputFilter
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.syravio.temon_base.base.BaseDialogFragment
import com.syravio.temon_base.helper.util.RQcodeUtils
import com.syravio.temon_set.R
import unnamed.AdminLauncher
import com.syravio.temon_set.databinding.AdminLoginBinding
import unnamed.LoginType
import kotlin.math.ceil

class AdminLoginDialog : BaseDialogFragment<AdminLoginBinding>(
    dialogPosition = BaseDialogFragment.DialogPosition.CENTER,
    canceledOnTouchOutside = true,
) {

    /**
     * Kept so onDestroyView can cancel it; otherwise its ticks would keep writing to the binding
     * after the view is gone.
     */
    private var countdownTimer: CountDownTimer? = null

    /**
     * Each show method sets this, and onSaveInstanceState saves it so a recreated dialog reopens
     * on the same screen.
     */
    private var mode: LoginType = LoginType.QR

    /**
     * Ensures the cancellation is reported only once.
     */
    private var cancellationDelivered = false

    override fun getDialogStyleId(): Int = com.syravio.temon_base.R.style.BaseDialogStyle

    /**
     * Read from the arguments on every access; a missing value becomes an empty string rather than
     * null.
     */
    internal val sessionId: String
        get() = requireArguments().getString(ARG_SESSION_ID).orEmpty()

    private val deviceId: String
        get() = requireArguments().getString(ARG_DEVICE_ID).orEmpty()

    private val allowQrLogin: Boolean
        get() = requireArguments().getBoolean(ARG_ALLOW_QR, true)

    /**
     * An unset logo argument reads as 0 and falls back to the app's launcher icon.
     */
    private val qrLogoResId: Int
        get() = requireArguments().getInt(ARG_QR_LOGO)
            .takeIf { it != 0 }
            ?: requireContext().applicationInfo.icon

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): AdminLoginBinding {
        return AdminLoginBinding.inflate(inflater, container, false)
    }

    override fun initView() {
        when (mode) {
            // A restored QR mode still falls back to account login when QR is not allowed.
            LoginType.QR -> if (allowQrLogin) showQrLogin() else showAccountLogin()
            LoginType.ACCOUNT -> showAccountLogin()
            LoginType.TEMPORARY_KEY -> showTemporaryKeyLogin()
        }
        binding.btnClose.setOnClickListener {
            notifyCancelled()
            dismissAllowingStateLoss()
        }
        binding.btnConfirm.setOnClickListener {
            val account = binding.etAccount.text.toString()
            // The account is passed only in account mode and is null otherwise, and the password
            // field also serves as the temporary-key input. The dialog dismisses as soon as this
            // call returns.
            AdminLauncher.verifyAndReport(
                requireActivity(),
                sessionId,
                deviceId,
                mode,
                account.takeIf { mode == LoginType.ACCOUNT },
                binding.etPassword.text.toString(),
            )
            dismissAllowingStateLoss()
        }
        // The deadline is an absolute wall-clock time, so a recreated dialog resumes with the time
        // that is left instead of starting the countdown again.
        val deadline = requireArguments().getLong(ARG_COUNTDOWN_DEADLINE)
        val remainingSeconds = remainingSeconds(
            deadlineMillis = deadline,
            nowMillis = System.currentTimeMillis(),
        )
        // A positive deadline with no time left has already expired, so the dialog cancels at
        // once. A deadline of 0 means no countdown, and the dialog stays open.
        if (remainingSeconds > 0) {
            startCountdown(remainingSeconds)
        } else if (deadline > 0L) {
            notifyCancelled()
            dismissAllowingStateLoss()
        }
    }

    override fun initListener() {
        binding.tvSwitchLogin.setOnClickListener {
            // From account login this goes to QR, and only when QR is allowed. From any other mode
            // it goes to account login.
            if (mode != LoginType.ACCOUNT) {
                showAccountLogin()
            } else if (allowQrLogin) {
                showQrLogin()
            }
        }
        binding.tvTemporaryKey.setOnClickListener {
            showTemporaryKeyLogin()
        }
    }

    private fun showQrLogin() {
        mode = LoginType.QR
        binding.layoutQr.visibility = View.VISIBLE
        binding.layoutInput.visibility = View.GONE
        binding.tvTitle.setText(R.string.temon_admin_qr_login)
        binding.tvSwitchLogin.setText(R.string.temon_admin_account_switch)
        binding.tvTemporaryKey.visibility = View.VISIBLE
        binding.btnConfirm.visibility = View.GONE

        // The QR bitmap is rebuilt from the device ID each time QR mode is shown, and
        // onDestroyView releases it.
        val url = RQcodeUtils.createWXQR(deviceId, 1, "")
        binding.ivQrCode.setImageBitmap(
            RQcodeUtils.createQRImage(
                requireContext(),
                url,
                qrLogoResId,
            ),
        )
    }

    private fun showAccountLogin() {
        mode = LoginType.ACCOUNT
        binding.layoutQr.visibility = View.GONE
        binding.layoutInput.visibility = View.VISIBLE
        binding.tvDeviceId.visibility = View.GONE
        binding.etAccount.visibility = View.VISIBLE
        // The field is cleared on every mode switch so text typed for one mode is not submitted as
        // the other.
        binding.etPassword.setText("")
        // Account passwords are capped at 20 characters and masked; temporary-key mode replaces
        // these settings with up to 16 digits.
        binding.etPassword.filters = arrayOf(InputFilter.LengthFilter(20))
        binding.etPassword.inputType =
            android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        binding.etPassword.setHint(R.string.temon_admin_password_hint)
        binding.tvTitle.setText(R.string.temon_admin_account_login)
        binding.tvSwitchLogin.visibility = if (allowQrLogin) View.VISIBLE else View.GONE
        binding.tvSwitchLogin.setText(R.string.temon_admin_qr_switch)
        binding.tvTemporaryKey.visibility = View.VISIBLE
        binding.btnConfirm.visibility = View.VISIBLE
    }

    private fun showTemporaryKeyLogin() {
        mode = LoginType.TEMPORARY_KEY
        binding.layoutQr.visibility = View.GONE
        binding.layoutInput.visibility = View.VISIBLE
        binding.tvDeviceId.visibility = View.VISIBLE
        binding.tvDeviceId.text = getString(
            R.string.temon_admin_device_id,
            deviceId.takeIf { !it.isBlank() } ?: "--",
        )
        binding.etAccount.visibility = View.GONE
        binding.etPassword.setText("")
        binding.etPassword.filters = arrayOf(InputFilter.LengthFilter(16))
        binding.etPassword.inputType = android.text.InputType.TYPE_CLASS_NUMBER
        binding.etPassword.setHint(R.string.temon_admin_temporary_key_hint)
        binding.tvTitle.setText(R.string.temon_admin_temporary_key_login)
        binding.tvSwitchLogin.visibility = View.VISIBLE
        binding.tvSwitchLogin.setText(R.string.temon_admin_account_switch)
        binding.tvTemporaryKey.visibility = View.GONE
        binding.btnConfirm.visibility = View.VISIBLE
    }

    private fun startCountdown(initialSeconds: Int) {
        // Ticks once per second and shows whole seconds rounded down, so 4,600 ms left shows "4s".
        countdownTimer = object : CountDownTimer(initialSeconds * 1000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                binding.tvCountdown.text = "${millisUntilFinished / 1000}s"

            }

            override fun onFinish() {
                notifyCancelled()
                // The isAdded check stops a detached fragment from being dismissed.
                if (isAdded) dismissAllowingStateLoss()
            }
        }.also { it.start() }
    }

    override fun onDismiss(dialog: DialogInterface) {
        // During a configuration change the session is kept so the recreated dialog can still
        // report on it; every other dismissal, including the one after confirm, discards it.
        if (activity?.isChangingConfigurations != true) {
            AdminLauncher.discard(sessionId)
        }
        super.onDismiss(dialog)
    }

    override fun onCancel(dialog: DialogInterface) {
        // A back press or an outside touch arrives here; notifyCancelled stops this from repeating
        // a report already made by the close button or the timeout.
        notifyCancelled()
        super.onCancel(dialog)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An unknown saved name is turned into null by runCatching, and the mode then falls back
        // to QR when allowed, otherwise to account login.
        mode = savedInstanceState
            ?.getString(STATE_MODE)
            ?.let { raw -> runCatching { LoginType.valueOf(raw) }.getOrNull() }
            ?: if (allowQrLogin) LoginType.QR else LoginType.ACCOUNT
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(STATE_MODE, mode.name)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        countdownTimer?.cancel()
        countdownTimer = null
        // Drops the QR bitmap reference along with the view.
        binding.ivQrCode.setImageDrawable(null)
        super.onDestroyView()
    }

    private fun notifyCancelled() {
        // The flag is not saved, so a recreated fragment starts with it false again.
        if (cancellationDelivered) return
        cancellationDelivered = true
        AdminLauncher.cancel(sessionId)
    }

    companion object {
        private const val ARG_SESSION_ID = "session_id"
        private const val ARG_DEVICE_ID = "device_id"
        private const val ARG_ALLOW_QR = "allow_qr"
        private const val ARG_QR_LOGO = "qr_logo"
        private const val ARG_COUNTDOWN_DEADLINE = "countdown_deadline"
        private const val STATE_MODE = "mode"

        /**
         * Turns a relative countdown into an absolute time: 30 seconds at now 1,000,000 gives
         * 1,030,000. Zero or negative seconds give 0, which means no countdown.
         */
        internal fun deadlineFromNow(seconds: Int, nowMillis: Long): Long {
            return if (seconds > 0) nowMillis + seconds * 1_000L else 0L
        }

        /**
         * Rounds up so a partial second still counts: deadline 1,030,000 and now 1,025,400 leave
         * 4,600 ms, which gives 5. A past deadline is clamped to 0.
         */
        internal fun remainingSeconds(deadlineMillis: Long, nowMillis: Long): Int {
            if (deadlineMillis <= 0L) return 0
            return ceil(
                (deadlineMillis - nowMillis)
                    .coerceAtLeast(0L) / 1_000.0
            ).toInt()
        }

        /**
         * The deadline is computed when the dialog is built, so any time spent before it is shown
         * also counts against the countdown.
         */
        fun newInstance(
            sessionId: String,
            deviceId: String,
            allowQrLogin: Boolean,
            countdownSeconds: Int,
            qrLogoResId: Int,
        ): AdminLoginDialog {
            return AdminLoginDialog().apply {
                arguments = Bundle().apply {
                    putString(ARG_SESSION_ID, sessionId)
                    putString(ARG_DEVICE_ID, deviceId)
                    putBoolean(ARG_ALLOW_QR, allowQrLogin)
                    putInt(ARG_QR_LOGO, qrLogoResId)
                    putLong(
                        ARG_COUNTDOWN_DEADLINE,
                        deadlineFromNow(
                            seconds = countdownSeconds,
                            nowMillis = System.currentTimeMillis(),
                        ),
                    )
                }
            }
        }
    }
}
