package com.syravio.temon_set.ui.activity

import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.alibaba.android.arouter.facade.annotation.Route
import com.syravio.temon_base.base.BaseActivity
import com.syravio.temon_base.helper.serial.COMHelper
import com.syravio.temon_base.helper.serial.mainboard.control.EnvironmentControlSource as RouterSource
import com.syravio.temon_base.model.bean.EnvironmentControlSource
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import com.syravio.temon_mainboard.MainBoardController
import com.syravio.temon_mainboard.api.ApplyState
import com.syravio.temon_mainboard.api.MainBoardConfigStore
import com.syravio.temon_mainboard.api.MainBoardState
import com.syravio.temon_mainboard.saveCapability
import com.syravio.temon_mainboard.core.BoardCapability
import com.syravio.temon_set.databinding.TempSetBinding
import com.syravio.temon_set.ui.activity.fragment.BasicControlFragment
import com.syravio.temon_set.ui.activity.fragment.CapabilityEditor
import com.syravio.temon_set.ui.activity.fragment.CapabilityHostFragment
import com.syravio.temon_set.ui.activity.fragment.EnvironmentControlEditor
import com.syravio.temon_set.ui.activity.fragment.EnvironmentEditorKind
import com.syravio.temon_set.ui.activity.fragment.EnvironmentFragmentRouter
import com.syravio.temon_set.ui.activity.fragment.LightControlFragment
import com.syravio.temon_set.ui.activity.fragment.TemperatureControlFragment
import com.temon.serial.codec.HexCodec
import com.temon.serial.easy.EasySerial
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.inject
import unnamed.EventTimerPresenter
import unnamed.EventView

/**
 * 环境控制（温度、灯光、湿度）页，route /temon_set/temp, opened from the settings home's
 * environment entry. The current form of the older temperature page (vi TempSetActivity): it
 * switches the control source between the board's own environment control and the external
 * temperature board, hosts the capability editors of the connected board (temperature, light,
 * basic control) and writes the edited capabilities to the board. The board-profile router's editor
 * (the external temperature board's page, or the editor of the board the older COMHelper stack
 * drives) comes first and saves itself. Idle countdown as on every settings page.
 */
@Route(path = "/temon_set/temp")
class TempSetActivity : BaseActivity<EventView, EventTimerPresenter, TempSetBinding>(), EventView {

    override val presenter: EventTimerPresenter by inject()
    private val prefHelper: BasePreferencesHelper by inject()
    private val controller: MainBoardController by inject()
    private val configStore: MainBoardConfigStore by inject()
    private val uiScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun getViewBinding(): TempSetBinding = TempSetBinding.inflate(layoutInflater)

    /** Serial data goes to the hosted board-profile editor (its temperature and humidity frames). */
    private val serialListener = EasySerial.OnDataReceivedListener { port, data, size ->
        val hex = HexCodec.encode(data, 0, size)
        runOnUiThread { routedEditors().forEach { it.onSerialData(port, hex) } }
    }

    private fun routedEditors() = supportFragmentManager.fragments.filterIsInstance<EnvironmentControlEditor>()

    override fun initEventAndData() {
        EasySerial.onDataReceived(serialListener)
        binding.mBtnSwitchControlSource.setOnClickListener { switchControlSource() }
        binding.mBtnSave.setOnClickListener { save() }
        showControlSource()
        mPresenter.startTime()
    }

    private val source: EnvironmentControlSource
        get() = prefHelper.environmentControlSource ?: EnvironmentControlSource.MAIN_BOARD

    private fun switchControlSource() {
        prefHelper.environmentControlSource = if (source == EnvironmentControlSource.EXTERNAL_TEMP_BOARD) {
            EnvironmentControlSource.MAIN_BOARD
        } else {
            EnvironmentControlSource.EXTERNAL_TEMP_BOARD
        }
        showControlSource()
    }

    /** Shows the source and hosts one capability page per capability the source leaves to the board. */
    private fun showControlSource() {
        val connected = controller.state.value as? MainBoardState.Connected
        val definition = connected?.let { state -> controller.definitions.firstOrNull { it.driverId == state.installation.driverId } }
        if (source == EnvironmentControlSource.EXTERNAL_TEMP_BOARD) {
            val serial = prefHelper.serialInfo?.tempSerial
            binding.mTvTempModeTitle.text = "外置温控板"
            binding.mTvTempModeSubtitle.text = if (serial?.isUse == true) "${serial.ck} / ${serial.btl}" else "温控板串口未启用"
            binding.mBtnSwitchControlSource.text = "切换为主板环境控制"
        } else {
            binding.mTvTempModeTitle.text = "主板环境控制"
            binding.mTvTempModeSubtitle.text = definition?.let { "${it.name}（${connected?.activePort}）" } ?: "主板未连接"
            binding.mBtnSwitchControlSource.text = "切换为外置温控板"
        }
        binding.mTvValidationReport.visibility = View.GONE
        // The board-profile router (older COMHelper stack) picks the external temperature board's
        // page, or the editor of the board COMHelper drives; UNSUPPORTED leaves the capability pages.
        val kind = EnvironmentFragmentRouter.kindFor(
            RouterSource.valueOf(source.name),
            COMHelper.currentMainBoardProfileId(),
            COMHelper.currentBoardExtraConfigSpec()
        )
        val hosts = buildList<Pair<String, androidx.fragment.app.Fragment>> {
            if (kind != EnvironmentEditorKind.UNSUPPORTED) add(binding.mTvTempModeTitle.text.toString() to EnvironmentFragmentRouter.create(kind))
            // The external board takes the temperature; light and basic control stay with the board.
            if (source == EnvironmentControlSource.MAIN_BOARD) add("温度控制" to TemperatureControlFragment())
            add("灯光控制" to LightControlFragment())
            add("基础控制" to BasicControlFragment())
        }
        val transaction = supportFragmentManager.beginTransaction()
        supportFragmentManager.fragments.filter { it is CapabilityHostFragment || it is EnvironmentControlEditor }.forEach(transaction::remove)
        binding.mEnvironmentFragmentContainer.removeAllViews()
        hosts.forEach { (title, host) ->
            binding.mEnvironmentFragmentContainer.addView(TextView(this).apply {
                text = title
                textSize = 18f
                setPadding(24, 24, 24, 0)
            })
            val frame = FrameLayout(this).apply { id = View.generateViewId() }
            binding.mEnvironmentFragmentContainer.addView(frame)
            if (host is CapabilityHostFragment) host.arguments = CapabilityHostFragment.arguments(connected?.installation)
            transaction.add(frame.id, host)
        }
        transaction.commitNow()
    }

    /** Saves every supported thermostat/light page to the board and reports each result. */
    private fun save() {
        val connected = controller.state.value as? MainBoardState.Connected
        val definition = connected?.let { state -> controller.definitions.firstOrNull { it.driverId == state.installation.driverId } }
        val editors = supportFragmentManager.fragments.filterIsInstance<CapabilityHostFragment>()
            .filter { it.capability != BoardCapability.BASIC_CONTROL && definition?.capabilitySpec(it.capability)?.supported == true }
        val routed = routedEditors()
        if (editors.isEmpty() && routed.isEmpty()) {
            report(listOf(if (connected == null) "主板未连接" else "当前主板没有可保存的环境设置"))
            return
        }
        uiScope.launch {
            val lines = routed.map { editor -> saveRouted(editor) } + editors.map { editor -> saveOne(editor) }
            report(lines)
        }
    }

    /** The router's editor saves (and writes to its board) itself; its failed items are reported. */
    private suspend fun saveRouted(editor: EnvironmentControlEditor): String {
        val title = binding.mTvTempModeTitle.text
        val result = editor.save()
        return if (result.failedItems.isEmpty()) "$title：已保存" else "$title：${result.failedItems.joinToString("，")}"
    }

    private suspend fun saveOne(editor: CapabilityEditor): String {
        val title = if (editor.capabilityForSave() == BoardCapability.LIGHT) "灯光控制" else "温度控制"
        val result = editor.saveCapability() ?: return "$title：未保存"
        if (result.failedItems.isNotEmpty()) return "$title：${result.failedItems.joinToString("，")}"
        val payload = result.payload ?: return "$title：能力配置为空"
        val applied = withContext(Dispatchers.IO) {
            controller.saveCapability(editor.capabilityForSave(), payload, configStore)
        }
        return if (applied.state == ApplyState.FAILED) "$title：保存失败，${applied.message}" else "$title：${applied.message}"
    }

    private fun report(lines: List<String>) {
        binding.mTvValidationReport.text = lines.joinToString("\n")
        binding.mTvValidationReport.visibility = View.VISIBLE
    }

    /** Any touch restarts the idle countdown. */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        mPresenter.reset()
        return super.dispatchTouchEvent(ev)
    }

    override fun onPause() {
        super.onPause()
        mPresenter.paused = true
    }

    override fun onResume() {
        super.onResume()
        mPresenter.paused = false
    }

    override fun showTime(s: String?) {
        super.showTime(s)
        binding.mToolBar.setSubtitle(s ?: "")
    }

    override fun onTimeOver() {
        super.onTimeOver()
        finish()
    }

    override fun onDestroy() {
        EasySerial.removeOnDataReceived(serialListener)
        uiScope.cancel()
        super.onDestroy()
    }
}
