/*
 * Startup screen that shows the version and asks the presenter to load configuration, check for
 * updates and handle permissions. The presenter drives the flow by calling back into the dialog
 * methods and saveImeiAndEnterMain. Each dialog path here that enters the main screen goes through
 * saveImeiAndEnterMain, which sets App.imei before starting MainActivity and finishing this
 * screen.
 */
package vi.com.temon.ui.main

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AlertDialog
import c2.PermissionListener
import e5.BaseActivity
import f5.LaunchView
import kotlinx.android.synthetic.main.activity_launch.*
import l5.ScreenUtils
import n5.LaunchPresenter
import vi.com.temon.R
import vi.com.temon.app.App
import w5.DialogBuilderHolder

@SuppressLint("CustomSplashScreen")
class LaunchActivity : BaseActivity<LaunchView, LaunchPresenter>(), LaunchView {

    override val layoutId: Int
        get() = R.layout.activity_launch

    private var clickCount = 0

    override fun showPermissionDialog() {
        DialogBuilderHolder.Builder()
            .setTitle("操作提示")
            .setMessage("正常使用软件前，需要同意全部权限")
            .setPositive("去设置") { _, _ ->
                ScreenUtils.openAppSettings(this)
            }
            .show(supportFragmentManager)
    }

    override fun showImeiFailDialog() {
        DialogBuilderHolder.Builder()
            .setMessage("IMEI获取失败，请关闭软件重试")
            .setTitle("提示")
            .setPositive("确定") { _, _ -> finish() }
            .show(supportFragmentManager)
    }

    override fun initData() {
        mTvHint.text = "版本：V".plus(ScreenUtils.getVersionName())
        presenter.loadConfig()
        presenter.checkUpdate()

        // If the app with that package is installed, it is launched too, and startup here
        // continues regardless.
        if (ScreenUtils.isInstalled(this, "vi.com.viproject"))
            ScreenUtils.launchApp(this,"vi.com.viproject")

        // Runtime permissions exist only from API 23 (M), so older versions skip the request and
        // go straight on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            presenter.requestPermissions(PermissionListener(this))
        else
            presenter.skipPermissionCheck()

        mIvLogo.setOnClickListener {
            this.onLogoClick(it)
        }
    }

    override fun initPresenter() {
        activityComponent.inject(this)
    }

    override fun showImeiChangedDialog(oldImei: String, newImei: String) {

        // Both choices persist the chosen IMEI through the presenter, then set App.imei and open
        // the main screen.
        DialogBuilderHolder.Builder()
            .setMessage("检测到设备IMEI号码变更，是否使用更新后的IMEI？")
            .setTitle("提示")
            .setPositive("使用") { _, _ ->
                presenter.saveImei(newImei)
                saveImeiAndEnterMain(newImei)
            }
            .setNegative("不使用") { _, _ ->
                presenter.saveImei(oldImei)
                saveImeiAndEnterMain(oldImei)
            }.show(supportFragmentManager)
    }

    override fun showManageStorageDialog() {
        AlertDialog.Builder(this)
            .setTitle("需要管理存储权限")
            .setMessage("请前往设置开启管理存储权限以确保应用正常运行。")
            .setPositiveButton("去设置") { di, _ ->
                val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                // Points the all-files-access settings screen at this app's own package.
                intent.data = Uri.parse("package:$packageName")
                startActivity(intent)
            }
            .setNegativeButton("取消") { di, _ ->
                di.dismiss()
                // Cancelling falls back to the general permission dialog, which sends the user to
                // the app settings.
                showPermissionDialog()
            }
            .show()
    }

    private fun onLogoClick(view: View) {
        // The count is never reset, so the fifth click and every later one shows the dialog for
        // entering without waiting.
        clickCount++
        if (clickCount >= 5) {
            DialogBuilderHolder.Builder()
                .setMessage("IMEI正在获取，您可以选择继续等待获取，或者通过标识符进入主页")
                .setTitle("提示")
                .setPositive("进去主页") { _, _ ->
                    val imei = ScreenUtils.getImei()
                    // Entering without waiting uses the identifier from ScreenUtils.getImei() and
                    // persists it the same way as a detected IMEI.
                    presenter.saveImei(imei)
                    saveImeiAndEnterMain(imei)
                }
                .setNegative("继续等待", null)
                .show(supportFragmentManager)
        }
    }

    override fun saveImeiAndEnterMain(imei: String) {
        // The process-wide IMEI is set before MainActivity starts, and finish() removes this
        // screen so that back does not return to it.
        App.imei = imei
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
