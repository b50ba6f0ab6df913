/*
 * Shows the installed version, any downloaded update APK, and an entry that starts a check for a
 * newer version. bindVersionInfo runs once from initView, parses the APK in the download directory
 * and caches the result in apkInfo. onLocalVersionClick then compares that cached version code
 * with the running app's code to decide whether to install.
 */
package vi.com.temon.ui.set

import android.view.MotionEvent
import android.view.View
import e5.BaseActivity
import g5.TempSetView
import j5.QrDisplayer
import k5.showToast
import kotlinx.android.synthetic.main.vi_activity_version.*
import l5.AdConfigHolder
import l5.ApkHelper
import l5.ScreenUtils
import o5.TempSetPresenter
import vi.com.temon.R
import vi.com.temon.model.bean.ApkInfo
import w5.ToastUtil

class VersionActivity : BaseActivity<TempSetView, TempSetPresenter>(), TempSetView {

    /**
     * Null when no downloaded APK could be parsed; because it is cached, a file downloaded later
     * is not seen until bindVersionInfo runs again.
     */
    private var apkInfo: ApkInfo? = null

    override fun getLayoutId() = R.layout.vi_activity_version

    override fun injectDependencies() = component().injectVersion(this)

    override fun initView() {
        bindVersionInfo()
        presenter.bindConfigSaver()
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Each dispatched touch is reported to the presenter before normal handling.
        presenter.notifyTouch(0)
        return super.dispatchTouchEvent(ev)
    }

    override fun onPause() {
        super.onPause()
        presenter.setPaused(true)
    }

    override fun onResume() {
        super.onResume()
        presenter.setPaused(false)
    }

    override fun exitPage() {
        super.exitPage()
        finish()
    }

    override fun setSubtitle(content: String?) {
        super.setSubtitle(content)
        mToolBar.setSubtitle(content ?: "")
    }

    private fun bindVersionInfo() {

        //当前版本
        mItemCurVersion.setSubTitle("v${ScreenUtils.versionName()}")

        //已下载版本
        apkInfo = ApkHelper.parseApkInfo(ApkHelper.getApkFile(this, ApkHelper.downloadDir()))
        if (apkInfo != null) {
            mItemLocalVersion.setSubTitle("已下载版本：${apkInfo?.versionName}")
        } else {
            mItemLocalVersion.setSubTitle("无已下载版本")
        }
        mItemLocalVersion.setOnClickListener { v -> onLocalVersionClick(v) }

        //新版本下载
        mItemNewVersion.setOnClickListener { v -> onNewVersionClick(v) }
    }

    private fun onLocalVersionClick(v: View) {
        if (apkInfo == null) {
            showToast("暂无已下载版本")
            return
        }

        // Installs only when the downloaded code is strictly greater: downloaded 12 against
        // installed 12 shows the already-latest toast instead.
        if (apkInfo!!.versionCode > ScreenUtils.versionCode()) {
            ApkHelper.installApk(this, ApkHelper.latestApkPath())
        } else {
            ToastUtil.info("当前已经是最新版本了")
        }
    }

    private fun onNewVersionClick(v: View) {
        ToastUtil.info("正在获取新版本...")
        // The toast appears before the check starts; the URL for the check comes from
        // AdConfigHolder.
        QrDisplayer.checkNewVersion(AdConfigHolder.updateUrl())
    }
}
