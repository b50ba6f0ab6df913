package com.syravio.temon_set

import androidx.appcompat.app.AppCompatActivity
import com.syravio.temon_base.model.bean.UserBean
import com.syravio.temon_base.model.db.DBHelper
import com.syravio.temon_set.ui.activity.SetActivity
import com.syravio.temon_set.ui.dialog.AdminLoginDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import unnamed.AdminAuthRequest
import unnamed.AdminAuthResult
import unnamed.AdminLauncher
import unnamed.AppInfoProvider
import unnamed.OtpGenerator
import unnamed.FailureLockout
import unnamed.LoginType

/** The home screen's admin entry: AdminLauncher's login dialog against the users table, up to the settings home. */
@RunWith(RobolectricTestRunner::class)
class AdminLoginTest {

    @get:org.junit.Rule
    val program = ProgramStart()

    class Host : AppCompatActivity() {
        override fun onCreate(savedInstanceState: android.os.Bundle?) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
            super.onCreate(savedInstanceState)
        }
    }

    private val host = Robolectric.buildActivity(Host::class.java).setup().get()
    private val results = mutableListOf<AdminAuthResult>()

    @After
    fun unlock() {
        // the lockout is process-wide (an object's field): leave it open for other tests
        (AdminLauncher::class.java.getDeclaredField("lockout").apply { isAccessible = true }
            .get(AdminLauncher) as FailureLockout).reset()
    }

    private fun toastText() =
        ShadowToast.getLatestToast().view!!.findViewById<android.widget.TextView>(com.syravio.temon_base.R.id.tv_toast_msg).text.toString()

    private fun login(mode: LoginType, account: String, secret: String, switchBack: Boolean = false): AdminAuthResult {
        AdminLauncher.showAdminLogin(host, AdminAuthRequest(accountEnabled = false, onResult = { results += it }))
        ShadowLooper.idleMainLooper()
        val dialog = host.supportFragmentManager.findFragmentByTag("TemonAdminLoginDialog") as AdminLoginDialog
        if (mode == LoginType.TEMPORARY_KEY) dialog.binding.tvTemporaryKey.performClick()
        if (switchBack) dialog.binding.tvSwitchLogin.performClick()
        dialog.binding.etAccount.setText(account)
        dialog.binding.etPassword.setText(secret)
        dialog.binding.btnConfirm.performClick()
        ShadowLooper.idleMainLooper()
        assertNull(host.supportFragmentManager.findFragmentByTag("TemonAdminLoginDialog"))
        return results.last()
    }

    @Test
    fun userFromTheUsersTableOpensSettingsAndWrongPasswordsLockAfterTheLimit() {
        GlobalContext.get().get<DBHelper>().addUser(UserBean().apply { name = "op"; pwd = "s3cret"; time = 1L })

        assertEquals(AdminAuthResult.Failure(LoginType.ACCOUNT, "op", 4), login(LoginType.ACCOUNT, "op", "wrong"))
        assertEquals("验证失败，剩余4次", toastText())
        assertNull(shadowOf(host).nextStartedActivity)

        assertEquals(AdminAuthResult.Success(LoginType.ACCOUNT, "op"), login(LoginType.ACCOUNT, "op", "s3cret"))
        assertEquals(SetActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)

        // five wrong in a row: the fifth leaves 0, then even the right password meets the lock
        (4 downTo 0).forEach { left -> assertEquals(AdminAuthResult.Failure(LoginType.ACCOUNT, "op", left), login(LoginType.ACCOUNT, "op", "x")) }
        val locked = login(LoginType.ACCOUNT, "op", "s3cret")
        assertEquals(true, locked is AdminAuthResult.Locked && locked.retryAfterSeconds in 299..300)
        assertNull(shadowOf(host).nextStartedActivity)
    }

    @Test
    fun theTemporaryKeyPageSwitchesBackToAccountLoginWhenQrIsOff() {
        GlobalContext.get().get<DBHelper>().addUser(UserBean().apply { name = "op"; pwd = "s3cret"; time = 1L })
        assertEquals(AdminAuthResult.Success(LoginType.ACCOUNT, "op"), login(LoginType.TEMPORARY_KEY, "op", "s3cret", switchBack = true))
    }

    @Test
    fun temporaryKeyIsRefusedWithoutAKeySeedAndAcceptedWithOne() {
        // a device with a number (the key is bound to it) but no key seed from the native guard
        android.provider.Settings.Secure.putString(host.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "host0device0001")
        val result = login(LoginType.TEMPORARY_KEY, "", "12345678")
        assertEquals(AdminAuthResult.Failure(LoginType.TEMPORARY_KEY, "临时密钥", 4), result)
        assertNull(shadowOf(host).nextStartedActivity)
        // with a seed set on this machine, this hour's key for the device number opens the settings
        System.setProperty("temon.key.seed", "machine-seed")
        try {
            val key = OtpGenerator.deriveWindowToken(AppInfoProvider.getDeviceId()!!, OtpGenerator.hourIndex(System.currentTimeMillis()))
            assertEquals(AdminAuthResult.Success(LoginType.TEMPORARY_KEY, "临时密钥"), login(LoginType.TEMPORARY_KEY, "", key))
            assertEquals(SetActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
        } finally {
            System.clearProperty("temon.key.seed")
        }
    }
}
