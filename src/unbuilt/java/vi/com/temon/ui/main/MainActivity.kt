/*
 * Acts as the home screen of the device: it chooses a UI fragment from the presenter's config,
 * shows device, signal, temperature and time, and reacts to presenter callbacks for ads, payment
 * results, remote commands and app updates. The presenter (AdManager) owns the device and config
 * data, and this activity reads it through mPresenter and receives pushes through the MainView
 * overrides. WeChat face-pay setup runs once per faceInitStarted cycle, and is triggered both when
 * device data arrives and when onResumeReset clears the flag. An update download that finishes
 * while another screen is on top is held in pendingInstallPath and installed on the next onResume.
 * Touches, resume and some ad decisions call resetTimer(0) on the presenter.
 */
package vi.com.temon.ui.main

import android.annotation.SuppressLint
import android.app.ZysjSystemManager
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import e5.BaseActivity
import e5.BaseFragment
import f5.MainView
import d5.AppConfig
import j5.QrDisplayer
import j5.WxFacePay
import k5.showMessage
import kotlinx.android.synthetic.main.activity_main.*
import l5.Logger
import l5.PayNavigator
import l5.ScreenUtils
import l5.TouchUtil
import m5.ApkInstaller
import n5.AdManager
import q5.DefaultUi
import q5.PayActivity
import q5.TypeOneUi
import q5.TypeTwoUi
import vi.com.temon.R
import vi.com.temon.helper.serial.COMHelper
import vi.com.temon.helper.serial.ComDataBean
import vi.com.temon.model.bean.ADInfo
import vi.com.temon.model.bean.DeviceBean
import vi.com.temon.model.bean.DownloadBean
import vi.com.temon.model.bean.MqttBean
import vi.com.temon.service.UpdateService
import vi.com.temon.ui.set.SetActivity
import w5.ConfirmDialog
import w5.NetworkWatcher
import w5.PasswordDialog
import w5.ToastUtil
import java.io.Serializable
import java.lang.ref.WeakReference

/**
 * Implements MainView so the injected presenter can drive this screen; mPresenter is set by
 * attachPresenter before initView reads it.
 */
class MainActivity : BaseActivity<MainView, AdManager>(), MainView {
    private val STATE_INITIAL = 0
    private val stateOn = 1
    private var mSubStatus: Int = STATE_INITIAL

    private val CLICK_INTERVAL_MS = 1000L
    private val CLICK_COUNT = 2
    /**
     * Holds the uptime of the last CLICK_COUNT logo taps, oldest first.
     */
    private val touchTimes = LongArray(CLICK_COUNT)

    /**
     * Install path from a finished download that arrived while neither this screen nor ADActivity
     * was on top; onResume consumes it.
     */
    private var pendingInstallPath: String? = null
    /**
     * Keeps initWxFacePay from running more than once until onResumeReset clears it.
     */
    private var faceInitStarted = false
    private var systemManager: ZysjSystemManager? = null
    override val layoutId = R.layout.activity_main

    override fun attachPresenter() {
        getActivityComponent().inject(this)
    }

    @SuppressLint("WrongConstant")
    override fun initView() {
        // Order matters: the fragment and updateDevice both read presenter data, so the presenter
        // must already be injected; start and bindView come after that first read.
        bindClickListeners()
        // The service may be absent, so the result stays nullable and rebootSystem calls it with a
        // safe call.
        systemManager = getSystemService("zysj") as ZysjSystemManager?
        loadFragment(R.id.mLayoutContent, createUiFragment())
        setupLogoAndDevice()
        QrDisplayer.init()
        mPresenter.start()
        mPresenter.bindView(this)
        val serialStr = Build.SERIAL
        Logger.log("Vii", "---->>serialStr=$serialStr")
    }

    private fun bindClickListeners() {
        mLayoutKefu.setOnClickListener {
            PasswordDialog.Builder()
                .setDevice(mPresenter.deviceBean)
                .setMaxLength(30)
                .show(supportFragmentManager)
        }
        // An empty listener still makes the layout clickable, so taps on the status overlay are
        // consumed rather than reaching views behind it.
        mHomeStatusLayout.setOnClickListener {}
    }

    private fun setupLogoAndDevice() {
        // Two taps on the logo within CLICK_INTERVAL_MS open the password dialog for the settings page
        mTvLogo.setOnClickListener {
            // Shifts the window left and records the newest tap; with taps at 5000 ms and 5600 ms
            // the gap is 600, which is within 1000, so the dialog opens.
            System.arraycopy(touchTimes, 1, touchTimes, 0, CLICK_COUNT - 1)
            touchTimes[CLICK_COUNT - 1] = SystemClock.uptimeMillis()
            if (touchTimes[CLICK_COUNT - 1] - touchTimes[0] <= CLICK_INTERVAL_MS) {
                val activityRef = WeakReference(this)
                ConfirmDialog.Builder()
                    .setTimeout(60)
                    .setPositiveButton(resources.getString(R.string.text_confirm)) { _, account, password ->
                        if (activityRef.get() != null) {
                            if (mPresenter.checkPassword(account, password)) {
                                startActivity(
                                    Intent(activity, SetActivity::class.java)
                                )
                            } else {
                                showMessage(resources.getString(R.string.text_pwd_error))
                            }
                        }
                    }
                    .setNegativeButton(resources.getString(R.string.text_cancel), null)
                    .show(supportFragmentManager)
            }
        }
        updateDevice(mPresenter.deviceBean)
    }

    private fun initWxFacePay() {
        val config = mPresenter.configInfo
        // Returns when there is no config or face pay is off in it.
        if (!(config != null && config.isWxFace)) return
        if (faceInitStarted) return
        faceInitStarted = true
        val serialStr = Build.SERIAL
        Logger.log("Vii", "---->>serialStr=$serialStr")
        val deviceCode = mPresenter.deviceBean?.cid
        val payInfoId = mPresenter.deviceBean?.payInfoId
        try {
            WxFacePay.instance.init(
                this,
                deviceCode,
                payInfoId
            )
        } catch (e: Exception) {
            // A failed init is shown to the user with the serial number and exception message
            // instead of crashing; faceInitStarted stays true, so it is not retried until
            // onResumeReset.
            showMessage("微信人脸支付初始化失败($serialStr)：${e.message}")
        }
    }

    private fun installApk(path: String) {
        ApkInstaller.install(this, path)
    }

    private fun createUiFragment(): BaseFragment<*, *> {
        val ui = mPresenter.configUi
        // A null config or any uiType other than 1 or 2 falls back to DefaultUi.
        return when (ui?.uiType) {
            1 -> TypeOneUi()
            2 -> TypeTwoUi()
            else -> DefaultUi()
        }
    }

    override fun onNetworkChange(isConnected: Boolean) {
        if (isConnected) {
            NetworkWatcher.register(this)
            // Calls onResume directly so a reconnect also resets the presenter timer and installs
            // any pending APK.
            onResume()
        } else {
            NetworkWatcher.unregister()
        }
    }

    override fun onResume() {
        super.onResume()
        mPresenter.resetTimer(0)
        if (!TextUtils.isEmpty(pendingInstallPath)) {
            val path = pendingInstallPath!!
            // Cleared before installing, so each stored path is installed at most once.
            pendingInstallPath = null
            installApk(path)
        }
    }

    override fun showAds(ads: List<ADInfo>?) {
        Logger.log("Vii", "Main showAds = ${ads?.size}")
        if (ads.isNullOrEmpty()) return
        // Ads open only while this activity is on top; otherwise the timer is reset.
        if (TouchUtil.isActivityOnTop(this, MainActivity::class.java.simpleName)) {
            val intent = Intent(this, ADActivity::class.java)
            intent.putExtra(AppConfig.extraAds(), ads as Serializable)
            startActivity(intent)
        } else {
            mPresenter.resetTimer(0)
        }
    }

    override fun bindPayInfo() {
        val deviceCode = mPresenter.deviceBean?.cid
        val payInfoId = mPresenter.deviceBean?.payInfoId
        WxFacePay.instance.payInfo(deviceCode, payInfoId)
    }

    override fun onPayResult(aac: MqttBean.AAC) {
        // Opens the result list with this result if it isn't already on top; otherwise the
        // presenter handles the result.
        if (!TouchUtil.isActivityOnTop(this, ResultListActivity::class.java.simpleName)) {
            ResultListActivity.start(this, aac)
        } else {
            mPresenter.handlePayResult(aac)
        }
    }

    override fun showWifiSignal(ssid: String?, level: Int) {
        // "WIFI" selects Wi-Fi icons and "ETHERNET" the wired icon; any other non-empty ssid uses
        // signal icons. For example, WIFI at level 40 gives svg_wifi_ic_2, and a level outside
        // 0..100 keeps the none icon.
        val isWifi: Boolean = (ssid == "WIFI")
        var resId = R.mipmap.svg_signal_ic_none

        if (isWifi) {
            resId = when (level) {
                0 -> R.mipmap.svg_wifi_ic_0
                in 1..25 -> R.mipmap.svg_wifi_ic_1
                in 26..50 -> R.mipmap.svg_wifi_ic_2
                in 51..75 -> R.mipmap.svg_wifi_ic_3
                in 76..100 -> R.mipmap.svg_wifi_ic_4
                else -> resId
            }
        } else if (ssid == "ETHERNET") {
            resId = R.mipmap.svg_wired
        } else if (!TextUtils.isEmpty(ssid)) {
            resId = when (level) {
                0 -> R.mipmap.svg_signal_ic_0
                in 1..25 -> R.mipmap.svg_signal_ic_1
                in 26..50 -> R.mipmap.svg_signal_ic_2
                in 51..75 -> R.mipmap.svg_signal_ic_3
                in 76..100 -> R.mipmap.svg_signal_ic_4
                else -> resId
            }
        }

        // A null ssid hides the icon, but an empty string shows the none icon.
        if (ssid == null) {
            mIvSignal.visibility = View.GONE
        } else {
            mIvSignal.visibility = View.VISIBLE
            mIvSignal.setImageResource(resId)
        }
    }

    override fun showTemp(tempBean: ComDataBean.Temp) {
        mTvTemp.text = "温度：T1:${tempBean.tmp1},T2:${tempBean.tmp2},T3:${tempBean.tmp3}"
    }

    override fun setTime(str: String?) {
        mTvTime.text = str
    }

    override fun updateDevice(deviceBean: DeviceBean?) {
        if (deviceBean != null) {
            // Each non-null device update may start face pay, but faceInitStarted limits it to one
            // run.
            initWxFacePay()
            mTvDevice.text = deviceBean.displayDeviceNo() + "-V" + ScreenUtils.getVersionCode()
        }
        // The service layout is hidden when there is no device or its kfqr is empty.
        mLayoutKefu.visibility =
            if (TextUtils.isEmpty(deviceBean?.kfqr)) View.GONE else View.VISIBLE
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Every touch anywhere on the screen resets the presenter timer before normal dispatch.
        mPresenter.resetTimer(0)
        return super.dispatchTouchEvent(ev)
    }

    override fun openPayPage() {
        startActivity(Intent(activity, PayActivity::class.java))
    }

    override fun onCntMessage(cnt: MqttBean.CNT) {
        if (cnt.center()) {
            startActivity(Intent(activity, SetActivity::class.java))
        } else {
            showMessage(cnt.msg)
        }
    }

    override fun switchToNormal() {
        mSubStatus = stateOn
        // Rebuilds the fragment from the current configUi, so a changed uiType takes effect here.
        switchFragment(createUiFragment(), false)
    }

    override fun setHomeStatusError(error: Int) {
        // Zero means no error and hides the layout; any other code is passed to the layout.
        if (error == 0) {
            mHomeStatusLayout.visibility = View.GONE
        } else {
            mHomeStatusLayout.visibility = View.VISIBLE
            mHomeStatusLayout.setErrorStatus(error)
        }
    }

    override fun onUpdateAvailable(info: MqttBean.AGA) {
        // Only a strictly greater version code proceeds, so an equal or older version reports that
        // the app is already current.
        if (info.vsNo > ScreenUtils.getVersionCode()) {
            if (!info.legalUpdate()) {
                ToastUtil.showShort("升级失败，版本名称有误")
                return
            }
            // The running check compares the service by its class-name string, so renaming
            // UpdateService requires changing this string too.
            if (!TouchUtil.isServiceRunning(
                    activity,
                    "vi.com.temon.service.UpdateService"
                )
            ) {
                val intent = Intent(activity, UpdateService::class.java)
                intent.putExtra("url", info.url)
                intent.putExtra("versionNo", info.vsNo)
                activity.startService(intent)
            } else {
                ToastUtil.showLong("应用下载中...")
            }
        } else {
            ToastUtil.showShort("当前已经是最新版本了")
        }
    }

    override fun onDownloadProgress(bean: DownloadBean) {
        // Status 0 is progress: below 100 it shows the percentage, at 100 it hides it; any other
        // status is treated as a finished download ready to install.
        if (bean.status == 0) {
            if (bean.percentage < 100) {
                mTvDownload.visibility = View.VISIBLE
                mTvDownload.text = "${bean.percentage}%"
            } else {
                mTvDownload.visibility = View.GONE
            }
        } else {
            if (TouchUtil.isActivityOnTop(this, MainActivity::class.java.simpleName)
                || TouchUtil.isActivityOnTop(this, ADActivity::class.java.simpleName)) {
                // A null installPath is passed as an empty string.
                installApk(bean.installPath ?: "")
            } else {
                // Stored for onResume, which installs it once this screen returns.
                pendingInstallPath = bean.installPath
            }
        }
    }

    override fun showTip(message: String) {
        val intent = Intent(this, TipActivity::class.java)
        intent.putExtra(AppConfig.extraMessage(), message)
        startActivity(intent)
    }

    override fun rebootSystem() {
        PayNavigator.navigate(activity, PayNavigator.payPath)
        COMHelper.restartSerial()
        // Reboots only if the system service was obtained in initView; it runs after navigation
        // and the serial restart.
        systemManager?.ZYRebootSys()
    }

    override fun openSettingsPage() {
        val intent = Intent(activity, SetActivity::class.java)
        // Passes mode 2, unlike the logo and remote command paths, which open SetActivity without
        // a mode.
        intent.putExtra(AppConfig.extraMode(), 2)
        startActivity(intent)
    }

    override fun onResumeReset() {
        // Clearing the flag forces face pay to initialize again with the current config and
        // device.
        faceInitStarted = false
        initWxFacePay()
    }
}
