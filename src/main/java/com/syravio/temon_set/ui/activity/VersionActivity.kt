/*
 * Shows the running app version and the newest APK found in StoragePaths.versionDir, installs that
 * APK when its versionCode is higher, and can ask for a new version over MQTT. initView reads the
 * directory once, so mMaxVersion reflects only the files present when the screen opened.
 * Installing goes through openInstall. On Android 8 and later it first checks the install
 * permission; if the permission is absent, it sends the user to system settings instead of
 * installing. Touches reset the presenter countdown, pause and resume set isPaused, and onTimeOver
 * closes the screen.
 */
package com.syravio.temon_set.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.MotionEvent
import com.alibaba.android.arouter.facade.annotation.Route
import com.syravio.temon_base.base.BaseActivity
import com.syravio.temon_base.component.MessageUtil
import com.syravio.temon_base.component.MqttManager
import com.syravio.temon_base.helper.util.AppReturnGuard
import com.syravio.temon_base.helper.util.DeviceUtil
import com.syravio.temon_base.helper.util.FileUtil
import com.syravio.temon_base.helper.util.Logger
import com.syravio.temon_base.helper.util.ToastUtil
import com.syravio.temon_base.helper.util.update.PackageUtils
import com.syravio.temon_base.model.bean.ApkInfo
import com.syravio.temon_base.widget.VioDialog
import org.koin.core.component.inject
import com.syravio.temon_set.databinding.ActivityVersionBinding
import unnamed.BoardView
import unnamed.DeviceSettingPresenter
import unnamed.StoragePaths
import unnamed.showToast

/**
 * 5 * 60 * 1000 = 300000 ms, which is five minutes of AppReturnGuard maintenance pause while the
 * user is in system settings.
 */
private const val INSTALL_PERMISSION_GUARD_PAUSE_MS = 5 * 60 * 1000L

@Route(path = "/temon_set/version")
class VersionActivity : BaseActivity<BoardView, DeviceSettingPresenter, ActivityVersionBinding>(), BoardView {

	override val presenter: DeviceSettingPresenter by inject()
	private var mMaxVersion: ApkInfo? = null

	private fun initView() {
		binding.mCurrentVersion.setSubTitle("v" + DeviceUtil.getAppVersionName(this))
		mMaxVersion = FileUtil.getMaxVersionApk(
			FileUtil.getApkVersionInfo(
				this, StoragePaths.versionDir
			)
		)
		if (mMaxVersion != null) {
			binding.mDownloadedVersion.setSubTitle("已下载版本：" + mMaxVersion?.versionName)
		} else {
			binding.mDownloadedVersion.setSubTitle("无已下载版本")
		}
		binding.mDownloadedVersion.setOnClickListener { _ ->
			if (mMaxVersion == null) {
				showToast("暂无已下载版本")
			} else {
				Logger.e("Acme", "path = $mMaxVersion")
				// Only install when the downloaded package is newer than the running app
				if ((mMaxVersion?.versionCode ?: 0L) > DeviceUtil.getAppVersionCode(this)) {
					// A null absolutePath shows a failure toast instead of calling openInstall.
					val absolutePath = mMaxVersion?.absolutePath
					if (absolutePath != null) {
						openInstall(
							absolutePath
						)
					} else {
						ToastUtil.shortShow(this@VersionActivity, "安装失败，路径为空")
					}
				} else {
					ToastUtil.shortShow(this, "当前已经是最新版本了")
				}
			}
		}
		binding.mCheckVersion.setOnClickListener {
			ToastUtil.shortShow(this, "正在获取新版本...")
			// Only sends the request. Neither subtitle nor mMaxVersion changes from this click.
			MqttManager.publish(MessageUtil.getVersion())
		}

	}

	private fun installApk(path: String) {
		PackageUtils.installApkManual(this, path)
	}

	/**
	 * Below API 26 it installs at once. On 26 and later, a null packageManager or a refused
	 * canRequestPackageInstalls leads to the permission dialog and returns without installing, so
	 * the user has to tap the downloaded-version row again after granting.
	 */
	private fun openInstall(path: String) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			val packageManager = mContext.packageManager
			if (packageManager == null || !packageManager.canRequestPackageInstalls()) {
				requestInstallPermission()
				return
			}
		}
		installApk(path)
	}

	private fun requestInstallPermission() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return
		}
		val exitBuilder =
			VioDialog.Builder().setTitle("开通权限").setMessage("请开启允许安装应用程序权限").setPositiveButton(
				"去开启"
			) { _, _ ->
				val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
				// The package: URI opens the settings page for this app alone rather than the
				// general list.
				intent.data = Uri.parse("package:$packageName")
				// Called before startActivity, so the pause is already active when the settings
				// screen takes the foreground.
				AppReturnGuard.pauseForMaintenance(INSTALL_PERMISSION_GUARD_PAUSE_MS)
				startActivity(intent)
			}.setNegativeButton(
				"取消",
				null
			)
		exitBuilder.show(supportFragmentManager)
	}


	override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
		// Any touch, whether or not it lands on a control, restarts the countdown that ends in
		// onTimeOver.
		mPresenter.resetCountdown()
		return super.dispatchTouchEvent(ev)
	}

	override fun getViewBinding(): ActivityVersionBinding {
		return ActivityVersionBinding.inflate(layoutInflater)
	}

	override fun initEventAndData() {
		initView()
		mPresenter.startTime()
	}

	override fun onPause() {
		super.onPause()
		// While paused, the presenter's isPaused flag is set. onResume clears it.
		mPresenter.isPaused = true
	}

	override fun onResume() {
		super.onResume()
		mPresenter.isPaused = false
	}

	override fun onTimeOver() {
		super.onTimeOver()
		finish()
	}

	override fun showTime(time: String?) {
		super.showTime(time)
		binding.mToolBar.setSubtitle(time ?: "")
	}


}
