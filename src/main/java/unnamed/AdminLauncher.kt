/*
 * Runs the admin login flow. showAdminLogin stores the caller's request under a fresh random
 * session id and shows the login dialog. The outcome comes back through verifyAndReport,
 * completeQrVerification, cancel or discard, and each of these removes that session's entry, so
 * the map answers a request at most once. Account logins try the request's own verifier before the
 * users table, temporary keys go to OtpGenerator, and typed attempts pass through one shared
 * lockout. A verified login opens the settings route, and every outcome reaches the request's
 * callback through deliver, which catches anything the callback throws.
 */
package unnamed

import android.content.Context
import androidx.annotation.MainThread
import androidx.fragment.app.FragmentActivity
import com.alibaba.android.arouter.launcher.ARouter
import com.syravio.temon_base.helper.util.Logger
import com.syravio.temon_base.helper.util.ToastUtil
import com.syravio.temon_base.model.db.DBHelper
import com.syravio.temon_set.R
import com.syravio.temon_set.ui.dialog.AdminLoginDialog
import kotlin.jvm.JvmStatic
import org.koin.core.context.GlobalContext
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object AdminLauncher {

    /**
     * Keyed by session id, and concurrent so that a removal of one entry from different entry
     * points is atomic.
     */
    private val pendingRequests = ConcurrentHashMap<String, AdminAuthRequest>()
    /**
     * One instance shared by every session and every login mode that goes through verifyAndReport.
     */
    private val lockout = FailureLockout()

    @JvmStatic
    fun openSettings(context: Context) {
        ARouter.getInstance().build("/temon_set/set").navigation(context)
    }

    /**
     * The admin entry of a screen (e.g. the home screen's): shows the login dialog (QR, account and
     * password from the users table, or a temporary key) on [activity]. A login that verifies opens
     * the settings home (/temon_set/set); [AdminAuthRequest.onResult] gets the outcome. Returns false
     * when a login dialog is already shown or the activity's state is saved.
     */
    @JvmStatic
    @MainThread
    fun showAdminLogin(activity: FragmentActivity, request: AdminAuthRequest): Boolean {
        val fm = activity.supportFragmentManager
        // showNow throws once state is saved or the manager is destroyed, so those cases return
        // false before anything is registered.
        if (fm.isStateSaved || fm.isDestroyed) {
            return false
        }
        if (fm.findFragmentByTag("TemonAdminLoginDialog") != null) {
            return false
        }

        // A blank device id in the request falls back to the provider's id, and to an empty string
        // if that is null.
        val deviceId = request.deviceId.trim().ifEmpty { AppInfoProvider.getDeviceId().orEmpty() }
        val sessionId = UUID.randomUUID().toString()
        // Registered before the dialog shows, because the dialog carries only the session id and
        // later calls look the request up by it.
        pendingRequests[sessionId] = request
        val iconRes = request.iconRes ?: activity.applicationInfo.icon

        val dialog = AdminLoginDialog.newInstance(
            sessionId,
            deviceId,
            request.accountEnabled,
            request.retryLimit,
            iconRes
        )
        try {
            dialog.showNow(fm, "TemonAdminLoginDialog")
        } catch (exception: RuntimeException) {
            pendingRequests.remove(sessionId)
            throw exception
        }
        return true
    }

    /**
     * A blank account or password fails before either check runs. Otherwise a true from the
     * request's own verifier wins, and only then is the users table queried through the Koin-held
     * DBHelper.
     */
    fun verifyCredentials(request: AdminAuthRequest, account: String, password: String): Boolean {
        if (account.isBlank() || password.isBlank()) {
            return false
        }
        if (runCustomVerifier(request, account, password)) {
            return true
        }
        return GlobalContext.get().get<DBHelper>().userExist(account, password)
    }

    fun verifyAndReport(
        activity: FragmentActivity,
        sessionId: String,
        deviceId: String,
        mode: LoginType,
        account: String?,
        secret: String
    ) {
        // The entry is taken out whatever the outcome. With no entry, a new request holding only
        // the device id is used, so the original caller's callback is not reached.
        val request = pendingRequests.remove(sessionId) ?: AdminAuthRequest(deviceId = deviceId)
        // The verification result goes to the lockout, and the state it returns, not the boolean,
        // picks the branch below; Idle is treated as a verified login.
        val outcome = lockout.attempt {
            when (mode) {
                LoginType.ACCOUNT -> verifyCredentials(request, account.orEmpty(), secret)
                LoginType.TEMPORARY_KEY -> OtpGenerator.verifyLoginCode(
                    secret,
                    deviceId
                )
                // QR logins are never accepted here; they succeed only through
                // completeQrVerification.
                LoginType.QR -> false
            }
        }
        // Operator name reported in the result: the typed account, a fixed QR label, or a
        // localized label for temporary keys.
        val modeName = when (mode) {
            LoginType.QR -> "QR"
            LoginType.ACCOUNT -> account.orEmpty()
            LoginType.TEMPORARY_KEY -> activity.getString(R.string.temon_admin_temporary_key_operator)
        }
        when (outcome) {
            RetryState.Idle -> {
                deliver(request, AdminAuthResult.Success(mode, modeName))
                openSettings(activity)
            }
            is RetryState.Failure -> {
                ToastUtil.show(activity, activity.getString(R.string.temon_admin_verify_failed, outcome.remainingAttempts))
                deliver(request, AdminAuthResult.Failure(mode, modeName, outcome.remainingAttempts))
            }
            is RetryState.Locked -> {
                ToastUtil.show(activity, activity.getString(R.string.temon_admin_locked, outcome.retryAfterSeconds))
                deliver(request, AdminAuthResult.Locked(mode, modeName, outcome.retryAfterSeconds))
            }
        }
    }

    @JvmStatic
    @MainThread
    fun completeQrVerification(activity: FragmentActivity, operator: String): Boolean {
        // Finds the shown login dialog by its tag; without one, nothing happens and false is
        // returned.
        val dialog = activity.supportFragmentManager
            .findFragmentByTag("TemonAdminLoginDialog") as? AdminLoginDialog ?: return false
        val request = pendingRequests.remove(dialog.sessionId)
        // The dialog is dismissed even when its session was already answered; true is returned
        // only when a pending request received the success.
        dialog.dismissAllowingStateLoss()
        if (request != null) {
            deliver(
                request,
                AdminAuthResult.Success(LoginType.QR, operator.ifBlank { "QR" })
            )
        }
        return request != null
    }

    /**
     * Reports Cancelled to the waiting request, whereas discard below drops the request without
     * any callback.
     */
    fun cancel(sessionId: String) {
        pendingRequests.remove(sessionId)?.let { deliver(it, AdminAuthResult.Cancelled) }
    }

    fun discard(sessionId: String) {
        pendingRequests.remove(sessionId)
    }

    fun runCustomVerifier(request: AdminAuthRequest, account: String, password: String): Boolean {
        // Needs both the enabled flag and a verifier that returns true; a null verifier counts as
        // a failure.
        return request.verifierEnabled && request.verifier?.invoke(account, password) == true
    }

    fun deliver(request: AdminAuthRequest, result: AdminAuthResult) {
        // Exceptions from the caller's callback are caught here, so they never propagate back into
        // the login dialog's flow.
        runCatching {
            request.onResult?.invoke(result)
        }.onFailure { error ->
            // Logging failures are swallowed as well
            runCatching {
                Logger.e("TemonSettingsLauncher", "Admin result callback failed: ${error.message}")
            }
        }
    }
}
