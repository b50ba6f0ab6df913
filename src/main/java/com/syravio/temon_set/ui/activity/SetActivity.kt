/*
 * Serves as the settings home screen. Each entry tap opens a settings page through ARouter, and
 * the maintenance entry first asks for a temporary key, which the presenter verifies before the
 * app leaves the kiosk for the system home. initEventAndData injects route arguments, binds
 * clicks, fills the subtitles and starts the presenter's timer. Every touch resets that countdown,
 * and the screen finishes when it runs out. onResume clears the guard that each navigation sets
 * and refreshes the environment label and the branding. The environment subtitle combines the
 * stored temperature-source preferences with the connected board's extra capabilities.
 */
package com.syravio.temon_set.ui.activity

import android.text.InputType
import android.view.MotionEvent
import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.syravio.temon_base.base.BaseActivity
import com.syravio.temon_base.helper.util.AppUtil
import com.syravio.temon_base.helper.util.DeviceUtil
import com.syravio.temon_base.helper.util.ToastUtil
import com.syravio.temon_base.model.bean.EnvironmentControlSource
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import com.syravio.temon_base.widget.VioDialog
import com.syravio.temon_set.R
import kotlin.jvm.JvmField
import org.koin.core.component.inject
import com.syravio.temon_mainboard.MainBoardController
import com.syravio.temon_mainboard.api.MainBoardState
import com.syravio.temon_mainboard.core.BoardExtraConfigSpec
import com.syravio.temon_mainboard.core.LightSettingSpec
import com.syravio.temon_mainboard.core.TemperatureSettingSpec
import unnamed.BoardView
import unnamed.BrandingHolder
import unnamed.DeviceSettingPresenter
import unnamed.RetryState
import com.syravio.temon_set.databinding.SetActivityBinding
import unnamed.SystemConfig

/**
 * 设置首页：汇总各个设置入口；维护入口需先通过临时密钥验证。
 */
@Route(path = "/temon_set/set")
class SetActivity : BaseActivity<BoardView, DeviceSettingPresenter, SetActivityBinding>(), BoardView {

    override val presenter: DeviceSettingPresenter by inject()
    private val prefHelper: BasePreferencesHelper by inject()
    private val mainBoardController: MainBoardController by inject()

    /** 由路由参数传入，缺省时从 Intent 中读取。 */
    @JvmField
    @Autowired(name = "centerIntro")
    var centerIntro: String? = null
    /**
     * Stops repeated taps from pushing several pages. openSettingPage sets it to true and only
     * onResume clears it, so after one navigation no other entry opens until this screen resumes.
     */
    private var isOpeningSettingPage = false

    /**
     * 只要用户还在设置首页操作，就持续刷新超时计数。
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // The reset runs before dispatch, so any touch counts, including touches a child view
        // consumes.
        mPresenter.resetCountdown()
        return super.dispatchTouchEvent(ev)
    }

    override fun getViewBinding(): SetActivityBinding = SetActivityBinding.inflate(layoutInflater)

    /**
     * 将首页各个入口集中绑定；维护入口需先通过临时密钥验证。
     */
    fun inicClick() {
        binding.channelItem.setOnClickListener { openSettingPage("/temon_set/set_channel") }
        binding.userItem.setOnClickListener { openSettingPage("/temon_set/user") }
        binding.funcItem.setOnClickListener { openSettingPage("/temon_set/func") }
        binding.channelTestItem.setOnClickListener {
            openSettingPage("/temon_set/channel_test")
        }

        binding.tempItem.setOnClickListener {
            openSettingPage("/temon_set/temp")
        }
        binding.outExtItem.setOnClickListener {
            openSettingPage("/temon_set/out_ext")
        }

        binding.otherItem.setOnClickListener {
            openSettingPage("/temon_set/other")
        }
        binding.uiItem.setOnClickListener {
            openSettingPage("/temon_set/ui")
        }
        binding.versionItem.setOnClickListener {
            openSettingPage("/temon_set/version")
        }

        binding.maintenanceItem.setOnClickListener {
            showMaintenanceTemporaryKeyDialog {
                AppUtil.openSystemHomeFromKiosk(this@SetActivity)
            }
        }
    }

    override fun initEventAndData() {
        ARouter.getInstance().inject(this)
        // The generated injector runs first. Only when the route gave no centerIntro does this
        // fall back to the extra stored under SystemConfig.itCenterIntroKey.
        if (centerIntro == null) {
            centerIntro = intent.getStringExtra(SystemConfig.itCenterIntroKey)
        }
        inicClick()
        binding.otherItem.setSubTitle("${mPresenter.deviceImei}")
        binding.versionItem.setSubTitle("当前：v${DeviceUtil.getAppVersionName(this)}")
        updateTempEntryLabel()
        updateTechnicalSupportBranding()
        // The timer starts after the UI is filled. showTime then writes into the title bar, and
        // onTimeOver closes this screen.
        mPresenter.startTime()
    }

    override fun onPause() {
        super.onPause()
        mPresenter.isPaused = true
    }

    override fun onResume() {
        super.onResume()
        // Clears the guard so the entries respond again. It also re-reads the environment label
        // and the branding, because both depend on preferences and board state read at call time.
        isOpeningSettingPage = false
        updateTempEntryLabel()
        updateTechnicalSupportBranding()
        mPresenter.isPaused = false
    }

    /** 倒计时结束后关闭设置首页。 */
    override fun onTimeOver() {
        super.onTimeOver()
        finish()
    }

    override fun showTime(s: String?) {
        super.showTime(s)
        // A null countdown text clears the subtitle instead of showing "null".
        binding.titleBar.setSubtitle(s ?: "")
    }

    private fun openSettingPage(path: String) {
        if (isOpeningSettingPage) return
        isOpeningSettingPage = true
        ARouter.getInstance()
            .build(path)
            .navigation(this)
    }

    private fun showMaintenanceTemporaryKeyDialog(onVerified: () -> Unit) {
        // A blank device code shows as "--" in the message, but the raw value is still passed to
        // bindDevice.
        val deviceCode = mPresenter.savedDeviceId
        VioDialog.Builder()
            .setTitle("临时密钥验证")
            .setMessage("设备码：${if (deviceCode.isBlank()) "--" else deviceCode}")
            .setEdit(true)
            .setHint("请输入临时密钥")
            .setInputType(InputType.TYPE_CLASS_NUMBER)
            .setMaxLength(16)
            .setNegativeButton("取消", null)
            .setPositiveButton("确定") { _, text ->
                when (val retryState = mPresenter.bindDevice(text, deviceCode)) {
                    RetryState.Idle -> {
                        ToastUtil.shortShow(this, "验证成功")
                        onVerified()
                    }
                    is RetryState.Failure -> ToastUtil.show(this, "验证失败，${retryState.remainingAttempts}次后将锁定")
                    is RetryState.Locked -> ToastUtil.show(this, "锁定中，请${retryState.retryAfterSeconds}秒后重试")
                }
            }
            .show(supportFragmentManager)
    }

    private fun updateTechnicalSupportBranding() {
        val branding = BrandingHolder.getBranding()
        // Falls back to the launcher icon when the branding has no logo, and below to the default
        // string when it has no text.
        branding.logoResId?.let { logoResId ->
            binding.technicalSupportLogo.setImageResource(logoResId)
        } ?: binding.technicalSupportLogo.setImageResource(R.mipmap.ic_launcher)
        binding.technicalSupportText.text = branding.text
            ?: getString(R.string.technical_support_default)
    }

    /**
     * 环境入口的副标题随温控来源与当前板型的环境能力变化。
     */
    private fun updateTempEntryLabel() {
        // Only a Connected state yields an installation. Otherwise current is null, and the lookup
        // below matches only a definition whose driverId is null.
        val current = (mainBoardController.state.value as? MainBoardState.Connected)?.installation
        val boardProfile = mainBoardController.definitions
            .firstOrNull { it.driverId == current?.driverId }
            ?.profile
        // When no board, definition or profile is found, the spec from
        // BoardExtraConfigSpec.unsupported() is used.
        val boardExtra = boardProfile?.extraConfigSpec ?: BoardExtraConfigSpec.unsupported()

        binding.tempItem.setTitle("环境控制")
        // The external board label wins only when it is the chosen source and its serial entry is
        // marked in use. Otherwise the board's own capabilities decide. For example,
        // ONBOARD_TEMP_CONFIG with humidity and a supported light gives "板载温控、湿度、灯控".
        binding.tempItem.setSubTitle(
            if (prefHelper.environmentControlSource == EnvironmentControlSource.EXTERNAL_TEMP_BOARD &&
                prefHelper.serialInfo?.tempSerial?.isUse == true
            ) {
                "独立温控板"
            } else if (!boardExtra.hasAnyCapability) {
                "当前未启用环境能力"
            } else {
                buildList {
                    // Temperature specs not listed add nothing, so the label can list only the
                    // other capabilities.
                    when (boardExtra.temperature) {
                        TemperatureSettingSpec.ONBOARD_TEMP_CONFIG -> add("板载温控")
                        TemperatureSettingSpec.ACTIVE_RELAY_THERMOSTAT -> add("主动继电器温控")
                        TemperatureSettingSpec.EASY_TOUCH_SYSTEM_CONFIG -> add("EasyTouch环境控制")
                        TemperatureSettingSpec.CUSTOM_BOARD_ENVIRONMENT -> add("主板自定义环境控制")
                        else -> Unit
                    }
                    if (boardExtra.supportsHumidity) add("湿度")
                    if (boardExtra.light != LightSettingSpec.UNSUPPORTED) add("灯控")
                    // The parts are joined in the fixed order temperature, humidity, light and
                    // runtime.
                    if (boardExtra.supportsRuntimePolicy) add("运行参数")
                }.joinToString("、")
            }
        )
    }
}
