package vi.com.temon.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.syravio.temon_base.base.BaseActivity
import com.syravio.temon_base.helper.util.DeviceUtil
import com.syravio.temon_base.widget.VioDialog
import com.tbruyelle.rxpermissions2.RxPermissions
import org.koin.core.component.inject
import vi.com.temon.R
import vi.com.temon.app.App
import vi.com.temon.contract.LaunchContract
import vi.com.temon.databinding.ActivityLaunchBinding
import vi.com.temon.presenter.LaunchPresenter
import vi.com.temon.router.ARouterPath

/**
 * Launcher: asks for the permissions, runs the presenter's self-check (dirs, log capture, device
 * number) and hands on to the home screen.
 */
@SuppressLint("CustomSplashScreen")
@Route(path = ARouterPath.MAIN_LAUNCH)
class LaunchActivity : BaseActivity<LaunchContract.View, LaunchPresenter, ActivityLaunchBinding>(),
    LaunchContract.View {

    override val presenter: LaunchPresenter by inject()

    /** Logo taps; from the fifth on, each tap offers entering with the fallback id. */
    private var clickCount = 0

    override fun getViewBinding(): ActivityLaunchBinding = ActivityLaunchBinding.inflate(layoutInflater)

    override fun initEventAndData() {
        binding.mTvHint.text = getString(R.string.launch_version, DeviceUtil.getAppVersionName(this))
        binding.mBtnCheckPerm.setOnClickListener { checkPermissions() }
        binding.mIvLogo.setOnClickListener { onLogoClick(it) }
        checkPermissions()
    }

    override fun onResume() {
        super.onResume()
        // Back from a system settings page: check again only if that page was opened from here.
        if (waitingForSettings) {
            waitingForSettings = false
            checkPermissions()
        }
    }

    private var waitingForSettings = false

    private fun checkPermissions() {
        binding.mBtnCheckPerm.visibility = View.GONE
        binding.progressBar.visibility = View.VISIBLE
        mPresenter.checkPermissions(RxPermissions(this))
    }

    override fun onStartMain(companyCode: String) {
        App.imei = companyCode
        ARouter.getInstance().build(ARouterPath.MAIN_MAIN).navigation(this)
        finish()
    }

    override fun onImeiError() {
        binding.progressBar.visibility = View.GONE
        VioDialog.Builder()
            .setTitle(getString(R.string.launch_tip))
            .setMessage(getString(R.string.launch_imei_fail))
            .setPositiveButton(getString(R.string.launch_ok)) { _, _ -> finish() }
            .show(supportFragmentManager)
    }

    override fun onPermissionError() {
        binding.progressBar.visibility = View.GONE
        binding.mBtnCheckPerm.visibility = View.VISIBLE
        VioDialog.Builder()
            .setTitle(getString(R.string.launch_tip))
            .setMessage(getString(R.string.launch_permission_needed))
            .setPositiveButton(getString(R.string.launch_go_settings)) { _, _ ->
                openSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            }
            .show(supportFragmentManager)
    }

    override fun requestManageExternalStoragePermission() =
        openSettings(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)

    override fun requestOverlayPermission() = openSettings(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)

    override fun requestInstallPermission() = openSettings(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)

    /** Opens this app's entry of a system settings page; the check runs again on return. */
    private fun openSettings(action: String) {
        binding.progressBar.visibility = View.GONE
        binding.mBtnCheckPerm.visibility = View.VISIBLE
        waitingForSettings = true
        startActivity(Intent(action, Uri.parse("package:$packageName")))
    }

    private fun onLogoClick(view: View) {
        clickCount++
        if (clickCount >= 5) {
            VioDialog.Builder()
                .setTitle(getString(R.string.launch_tip))
                .setMessage(getString(R.string.launch_imei_waiting))
                .setPositiveButton(getString(R.string.launch_enter_home)) { _, _ ->
                    val imei = DeviceUtil.getImei(this)
                    mPresenter.imei = imei
                    onStartMain(imei)
                }
                .setNegativeButton(getString(R.string.launch_keep_waiting), null)
                .show(supportFragmentManager)
        }
    }
}
