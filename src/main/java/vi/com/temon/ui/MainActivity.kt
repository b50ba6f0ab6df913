package vi.com.temon.ui

import android.annotation.SuppressLint
import android.app.ZysjSystemManager
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.Fragment
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.syravio.temon_base.base.BaseActivity
import com.syravio.temon_base.component.MqttManager
import com.syravio.temon_base.component.OssHelper
import com.syravio.temon_base.helper.util.ADFileUtil
import com.syravio.temon_base.helper.util.AppLocaleUtil
import com.syravio.temon_base.helper.util.DeviceUtil
import com.syravio.temon_base.helper.util.LanguageOptionUtil
import com.syravio.temon_base.helper.util.Logger
import com.syravio.temon_base.helper.util.ToastUtil
import com.syravio.temon_base.model.bean.AGA
import com.syravio.temon_base.model.bean.CNT
import com.syravio.temon_base.model.bean.DeviceBean
import com.syravio.temon_base.model.bean.VendingHomeStatus
import com.syravio.temon_base.model.db.DBHelper
import com.syravio.temon_base.update.TemonUpdateActivity
import com.syravio.temon_base.widget.LogView
import java.io.Serializable
import org.koin.core.component.inject
import unnamed.AdminAuthRequest
import unnamed.AdminLauncher
import unnamed.AdsHolder
import unnamed.DeviceTemperature
import unnamed.HomeView
import unnamed.MainPresenter
import unnamed.StoragePaths
import unnamed.TemonBaseRuntime
import unnamed.UpgradeRequest
import vi.com.temon.R
import vi.com.temon.app.App
import vi.com.temon.databinding.ActivityMainBinding
import vi.com.temon.model.prefs.PreferencesHelperImpl
import vi.com.temon.router.ARouterPath
import vi.com.temon.service.TimerForegroundService
import vi.com.temon.model.bean.ProductDataMapper
import vi.com.temon.ui.view.ChannelSelectionDialog
import vi.com.temon.ui.view.ContactDialog
import vi.com.temon.ui.view.HomeTab
import vi.com.temon.ui.view.LanguageSwitchDialog

/**
 * The home screen: hosts the selling template chosen by ConfigUI.uiType, the bottom tabs (home,
 * customer service, language, channel selection) and the status bar (signal, temperature, time,
 * device number, vending status). It reacts to [MainPresenter] (main board, MQTT, timers) through
 * [HomeView]; after [IDLE_MS] without a touch it shows the idle ads.
 */
@Route(path = ARouterPath.MAIN_MAIN)
class MainActivity : BaseActivity<HomeView, MainPresenter, ActivityMainBinding>(), HomeView {

    override val presenter: MainPresenter by inject()
    private val prefHelper: PreferencesHelperImpl by inject()
    private val dbHelper: DBHelper by inject()

    private var systemManager: ZysjSystemManager? = null
    private val idleHandler = Handler(Looper.getMainLooper())
    private val idleRunnable = Runnable { showIdleAds() }

    /** Times of the last logo taps; two within [CLICK_INTERVAL_MS] open the admin login. */
    private val touchTimes = LongArray(CLICK_COUNT)

    override fun getViewBinding(): ActivityMainBinding = ActivityMainBinding.inflate(layoutInflater)

    @SuppressLint("WrongConstant")
    override fun initEventAndData() {
        systemManager = getSystemService("zysj") as? ZysjSystemManager
        binding.mProductStateLayout.visibility = View.GONE
        binding.mLayoutTemp.visibility = View.GONE
        binding.mTvLogo.setOnClickListener { onLogoClick() }
        binding.mHomeStatusLayout.setActionListeners(onConfigureBoard = { startSetActivity() })
        initTabs()
        showDeviceData(mPresenter.getDevice())
        showTemplate()
        mPresenter.initSignalHelper(this)
        mPresenter.startMainBoard()
        MqttManager.connect()
        mPresenter.startTime(1)
        // From the home on, leaving the app brings it back (unless paused for maintenance).
        TemonBaseRuntime.startReturnGuard(this)
        TimerForegroundService.start(this)
    }

    /** singleTask: a route to /main/main brings this home back, e.g. after a domain switch dropped the link. */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        MqttManager.connect()
    }

    override fun onResume() {
        super.onResume()
        resetIdle()
    }

    override fun onPause() {
        super.onPause()
        idleHandler.removeCallbacks(idleRunnable)
    }

    override fun onDestroy() {
        idleHandler.removeCallbacks(idleRunnable)
        super.onDestroy()
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        resetIdle()
        return super.dispatchTouchEvent(ev)
    }

    private fun resetIdle() {
        idleHandler.removeCallbacks(idleRunnable)
        idleHandler.postDelayed(idleRunnable, IDLE_MS)
    }

    /** Idle: the ads the platform pushed (else the local ad files) play full screen; with none the home stays. */
    private fun showIdleAds() {
        val ads = AdsHolder.getAds().orEmpty().ifEmpty { ADFileUtil.getADFiles(StoragePaths.adLocalDir) }
        if (ads.isEmpty()) return
        ARouter.getInstance().build(ARouterPath.MAIN_AD)
            .withSerializable("ads", ArrayList(ads) as Serializable)
            .navigation(this)
    }

    // ---- template ----

    /** Shows the selling template of the stored UI config in the content area. */
    private fun showTemplate() {
        val fragment = createTemplateFragment(prefHelper.configUI?.uiType) ?: return
        supportFragmentManager.beginTransaction()
            .replace(R.id.mFragment, fragment)
            .commitAllowingStateLoss()
    }

    /**
     * The template for ConfigUI.uiType: 0 product grid, 1 product grid with bottom ad, 2 channel
     * keypad, 3 QR/picture.
     */
    private fun createTemplateFragment(uiType: Int?): Fragment? = when (uiType) {
        1 -> BottomAdProductFragment()
        2 -> CellFragment()
        3 -> QrFragment()
        else -> ProductFragment()
    }

    // ---- tabs ----

    private fun initTabs() {
        val tabs = listOf(binding.mHomeTab1, binding.mHomeTabKefu, binding.mHomeTabLanguage, binding.mHomeTabChannelSelection)
        binding.mHomeTab1.setSelect(true)
        binding.mHomeTab1.setOnClickListener { selectTab(tabs, binding.mHomeTab1) }
        binding.mHomeTabKefu.setOnClickListener {
            selectTab(tabs, binding.mHomeTabKefu)
            ContactDialog.Builder()
                .setDevice(mPresenter.getDevice())
                .setCountDownTime(30)
                .setOnDismissListener { selectTab(tabs, binding.mHomeTab1) }
                .show(supportFragmentManager)
        }
        binding.mHomeTabLanguage.setOnClickListener {
            selectTab(tabs, binding.mHomeTabLanguage)
            val codes = enabledLanguages()
            LanguageSwitchDialog.Builder()
                .setCurrentCode(AppLocaleUtil.resolveLanguageCode(this, codes))
                .setLanguageCodes(codes)
                .setOnSelectListener { code -> applyHomeLanguageFromChild(code) }
                .setOnDismissListener { selectTab(tabs, binding.mHomeTab1) }
                .show(supportFragmentManager)
        }
        binding.mHomeTabChannelSelection.setOnClickListener {
            selectTab(tabs, binding.mHomeTabChannelSelection)
            openChannelSelection()
            selectTab(tabs, binding.mHomeTab1)
        }
        binding.mHomeTabLanguage.visibility = if (AppLocaleUtil.shouldShowSwitcher(enabledLanguages())) View.VISIBLE else View.GONE
        binding.mHomeTabChannelSelection.visibility =
            if (prefHelper.configUI?.showChannelSelection == true) View.VISIBLE else View.GONE
    }

    private fun selectTab(tabs: List<HomeTab>, selected: HomeTab) {
        tabs.forEach { it.setSelect(it === selected) }
    }

    private fun enabledLanguages(): List<String> =
        LanguageOptionUtil.normalizeEnabledCodes(mPresenter.getConfigInfo()?.enabledLanguageCodes)

    /**
     * Channel selection tab: a channel typed on the keypad resolves to a product in stock, whose
     * channel then goes to the pay screen.
     */
    private fun openChannelSelection() {
        val fragmentManager = supportFragmentManager
        if (fragmentManager.isStateSaved || fragmentManager.findFragmentByTag("ChannelSelectionDialog") != null) return
        ChannelSelectionDialog.Builder()
            .setOnResolveChannelListener { input ->
                val product = ProductDataMapper.findProductByChannelInput(dbHelper.queryAllProducts(), input)
                if (product != null && product.margin > 0) product.ch else {
                    ToastUtil.show(this, getString(R.string.home_channel_empty))
                    null
                }
            }
            .setOnSelectListener { ch -> ARouter.getInstance().build(ARouterPath.MAIN_PAY).withInt("ch", ch).navigation(this) }
            .show(fragmentManager)
    }

    /** A child (template or dialog) picked another language: keep it and rebuild the screen. */
    fun applyHomeLanguageFromChild(code: String) {
        if (code == AppLocaleUtil.currentLanguageCode(this)) return
        AppLocaleUtil.persistAndApply(this, code)
        recreate()
    }

    // ---- admin ----

    private fun onLogoClick() {
        System.arraycopy(touchTimes, 1, touchTimes, 0, CLICK_COUNT - 1)
        touchTimes[CLICK_COUNT - 1] = SystemClock.uptimeMillis()
        if (touchTimes[CLICK_COUNT - 1] - touchTimes[0] <= CLICK_INTERVAL_MS) {
            startSetActivity()
        }
    }

    /** Admin login (AdminLauncher's dialog); a verified login opens the settings. */
    override fun startSetActivity() {
        AdminLauncher.showAdminLogin(this, AdminAuthRequest(deviceId = App.imei))
    }

    /** The platform's answer to a QR admin login: accepted closes the login and opens the settings. */
    override fun centerAdmin(cnt: CNT) {
        if (cnt.center()) {
            AdminLauncher.completeQrVerification(this, cnt.opName.orEmpty())
            AdminLauncher.openSettings(this)
        } else {
            ToastUtil.show(this, cnt.msg ?: "")
        }
    }

    // ---- HomeView ----

    override fun openMaterialPickup(goodNum: String, boxNum: String) {
        ARouter.getInstance().build(ARouterPath.MAIN_RESULT_LIST)
            .withString("requestId", goodNum)
            .withString("orderNo", boxNum)
            .navigation(this)
    }

    override fun updateVersion(appError: AGA) {
        if (appError.vsNo <= DeviceUtil.getAppVersionCode(this)) {
            ToastUtil.show(this, getString(R.string.home_version_latest))
            return
        }
        // A page of its own, so the update also shows over the settings (VersionActivity asks over MQTT).
        startActivity(TemonUpdateActivity.createIntent(this, UpgradeRequest(appError, getString(R.string.app_name))))
    }

    override fun onDeviceClose(msg: String) {
        ARouter.getInstance().build(ARouterPath.MAIN_TIP).withString("message", msg).navigation(this)
    }

    override fun onMaintenance(message: String?, seconds: Long?) = MaintenanceActivity.open(this, message, seconds)

    override fun onRestartApp(content: String) = App.crashGuard.restartApp(content)

    override fun updateUI() {
        binding.mHomeTabChannelSelection.visibility =
            if (prefHelper.configUI?.showChannelSelection == true) View.VISIBLE else View.GONE
        showTemplate()
    }

    @SuppressLint("SetTextI18n")
    override fun showDeviceData(errorMessage: DeviceBean?) {
        binding.mTvDevice.text =
            (errorMessage?.displayDeviceNo(App.imei) ?: App.imei) + "-V" + DeviceUtil.getAppVersionCode(this)
        binding.mHomeTabKefu.visibility = if (errorMessage?.hasCustomerServiceContact == true) View.VISIBLE else View.GONE
    }

    override fun showTemp(device: DeviceTemperature?) {
        if (device == null) {
            binding.mLayoutTemp.visibility = View.GONE
            return
        }
        binding.mLayoutTemp.visibility = View.VISIBLE
        binding.mTvTemp.text = getString(
            R.string.home_temp_format, device.temperature1, device.temperature2, device.temperature3
        )
    }

    override fun showSignal(type: String?, signal: Int) {
        if (type == null) {
            binding.mIvSignal.visibility = View.GONE
            return
        }
        binding.mIvSignal.visibility = View.VISIBLE
        binding.mIvSignal.setImageResource(
            when {
                type == "ETHERNET" -> R.drawable.home_ic_wired
                signal <= 0 -> R.drawable.home_ic_signal_0
                signal <= 50 -> R.drawable.home_ic_signal_1
                else -> R.drawable.home_ic_signal_2
            }
        )
    }

    override fun showTime(s: String?) {
        binding.mTvTime.text = s
    }

    override fun setErrorStatus(error: VendingHomeStatus) {
        binding.mHomeStatusLayout.render(error, App.imei)
    }

    override fun upImg(fileName: String, url: String?) {
        OssHelper.uploadScreenshot(this, url ?: "", fileName)
    }

    override fun upErrorLog(errorCode: String, errorMsg: String?) {
        OssHelper.uploadErrorLog(this, errorMsg ?: "", errorCode)
    }

    override fun showLogView(show: Boolean) {
        if (show) LogView.show(applicationContext) else LogView.desView()
    }

    /** Serial restart: the vendor system service reboots the machine, which reopens the ports. */
    override fun onRestartSerial() {
        systemManager?.ZYRebootSys()
    }

    companion object {
        private const val TAG = "MainActivity"
        private const val CLICK_INTERVAL_MS = 1000L
        private const val CLICK_COUNT = 2

        /** No touch for this long shows the idle ads. */
        const val IDLE_MS = 60_000L

    }
}
