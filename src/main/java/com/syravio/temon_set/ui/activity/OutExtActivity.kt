/*
 * A settings screen for one main-board installation: the driver, auto or manual port, the baud
 * rate and the driver-specific settings. It can then connect with them, or only save them when the
 * device has no serial board. The chosen values live in private draft fields. Every editor changes
 * those fields and then calls renderDraft, which rebuilds the rows and the settings list from
 * them. On start the saved config is loaded, or the first driver is chosen, and then
 * controller.state is collected to show the status. connectDraft checks the draft, builds a
 * MainBoardInstallation and runs the connect or save on pageScope, then publishes the result over
 * MQTT.
 */
package com.syravio.temon_set.ui.activity

import android.text.InputType
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.alibaba.android.arouter.facade.annotation.Route
import com.google.gson.JsonObject
import com.syravio.temon_base.base.BaseActivity
import com.syravio.temon_base.component.MessageUtil
import com.syravio.temon_base.component.MqttManager
import com.syravio.temon_base.helper.util.EventUtil
import com.syravio.temon_base.model.bean.EventEnum
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import com.syravio.temon_base.widget.VioDialog
import com.syravio.temon_set.R
import com.syravio.temon_set.ui.adapter.BoardSettingsAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.koin.core.component.inject
import com.syravio.temon_mainboard.MainBoardController
import com.syravio.temon_mainboard.api.BoardConnection
import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.api.ConnectionMode
import com.syravio.temon_mainboard.api.ConnectionResult
import com.syravio.temon_mainboard.api.MainBoardConfigStore
import com.syravio.temon_mainboard.api.MainBoardInstallation
import com.syravio.temon_mainboard.api.MainBoardState
import com.syravio.temon_mainboard.api.SerialTransport
import com.syravio.temon_mainboard.api.SettingField
import com.syravio.temon_mainboard.api.SettingType
import com.syravio.temon_mainboard.mqtt.MainBoardMqttCodec
import com.syravio.temon_set.databinding.ActivityOutExtBinding
import unnamed.BoardView
import unnamed.DeviceSettingPresenter
import unnamed.showToast
import java.util.concurrent.CancellationException

/**
 * Reached through ARouter by this path. The class is both the view of its presenter and the owner
 * of the whole draft.
 */
@Route(path = "/temon_set/out_ext")
class OutExtActivity : BaseActivity<BoardView, DeviceSettingPresenter, ActivityOutExtBinding>(), BoardView{
    override val presenter by inject<DeviceSettingPresenter>()
    private val controller by inject<MainBoardController>()
    private val configStore by inject<MainBoardConfigStore>()
    private val transport by inject<SerialTransport>()
    private val preferences by inject<BasePreferencesHelper>()
    /**
     * SupervisorJob lets one failed child end without cancelling the state collector. The Main
     * dispatcher is needed because every coroutine here touches views. The scope is cancelled in
     * onDestroy.
     */
    private val pageScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Built on first use from the controller's definitions; used only to encode the connect result
     * for MQTT.
     */
    private val mqttCodec by lazy { MainBoardMqttCodec(controller.definitions) }

    /**
     * The chosen driver. It stays null until one is chosen or loaded; connect and the baud picker
     * show a toast and return while it is null.
     */
    private var selected: BoardDefinition? = null
    private var mode: ConnectionMode = ConnectionMode.AUTO
    private var port: String? = null
    private var baudRate: Int? = null
    /**
     * Replaced whole by loadDraft and selectDefinition, but changed in place by every setting
     * editor. The adapter receives this same object on each render.
     */
    private var settings = JsonObject()
    /**
     * Kept from a loaded config and used as the fallback environment when the live connection
     * belongs to another driver.
     */
    private var environment: JsonObject? = null
    /**
     * Set for the whole connect attempt. It blocks a second connect and stops renderState from
     * overwriting the progress status.
     */
    private var connecting = false
    /**
     * Row taps go to editSetting; switch changes go to applyBooleanSetting with the new value.
     */
    private val settingsAdapter = BoardSettingsAdapter(
        ::editSetting,
        ::applyBooleanSetting
    )


    /**
     * Each touch resets the presenter countdown, so the page stays open while in use; onTimeOver
     * closes it once the time runs out.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        mPresenter.resetCountdown()
        return super.dispatchTouchEvent(ev)
    }

    override fun getViewBinding(): ActivityOutExtBinding {
        return ActivityOutExtBinding.inflate(layoutInflater)
    }

    override fun initEventAndData() {
        // The capacity row starts hidden; renderDraft shows it only when the driver's schema has a
        // capacity field.
        binding.mItemHidden.visibility = View.GONE
        binding.mItemBoardCapacity.visibility = View.GONE
        binding.mTvSettingsTitle.setText("驱动设置")
        binding.mRvSettings.layoutManager = LinearLayoutManager(this)
        binding.mRvSettings.adapter = settingsAdapter

        // Turning auto on clears the port so an old manual choice is not kept. Turning it off
        // keeps the last port.
        binding.mItemAutoDetectPort.setOnSwitchChangeListener { auto ->
            mode = if (auto) ConnectionMode.AUTO else ConnectionMode.MANUAL
            if (auto) {
                port = null
            }
            renderDraft()
        }
        binding.mItemDriver.setOnClickListener { chooseDriver() }
        binding.mItemPort.setOnClickListener { choosePort() }
        binding.mItemBaudRate.setOnClickListener { chooseBaudRate() }
        // The capacity row edits its schema field through editSetting. It does nothing when no
        // driver is chosen or the schema lacks the field.
        binding.mItemBoardCapacity.setOnClickListener {
            val board = selected ?: return@setOnClickListener
            val field = board.settingsSchema.fields.firstOrNull { it.key == BOARD_CAPACITY_KEY } ?: return@setOnClickListener
            editSetting(field)
        }
        binding.mBtnConnect.setOnClickListener { connectDraft() }

        // loaded is true only if load returned a config and loadDraft did not throw. Otherwise the
        // first definition is used, or null when there are none. collect then suspends here until
        // the scope is cancelled.
        pageScope.launch {
            val loaded = runCatching { configStore.load() }.getOrNull()
                ?.let { runCatching { loadDraft(it) }.isSuccess } == true
            if (!loaded) {
                selectDefinition(controller.definitions.firstOrNull())
            }
            controller.state.collect(::renderState)
        }

        mPresenter.startTime()
    }

    private fun chooseDriver() {
        val definitions = controller.definitions
        val labels = definitions.map(::numberedName).toTypedArray()
        VioDialog.Builder()
            .setTitle("选择主板驱动")
            .setItems(labels) { _, position -> selectDefinition(controller.definitions.getOrNull(position)) }
            .show(supportFragmentManager)
    }

    private fun choosePort() {
        // A failing port lookup gives an empty list, so only the custom entry is offered.
        val ports = runCatching { transport.availablePorts() }.getOrElse { emptyList() }
        val labels = (ports + "自定义串口").toTypedArray()
        VioDialog.Builder()
            .setTitle("选择主板串口")
            .setItems(labels) { _, position ->
                if (position < ports.size) {
                    port = ports[position]
                    renderDraft()
                } else {
                    editCustomPort()
                }
            }
            .show(supportFragmentManager)
    }

    private fun editCustomPort() {
        VioDialog.Builder()
            .setTitle("主板串口")
            .setEdit(true)
            .setInputType(InputType.TYPE_CLASS_TEXT)
            .setEditText(port.orEmpty())
            .setPositiveButton("确定") { _, text ->
                val value = text?.trim().orEmpty()
                // Blank input is ignored and the previous port stays.
                if (value.isNotEmpty()) {
                    port = value
                    renderDraft()
                }
            }
            .setNegativeButton("取消", null)
            .show(supportFragmentManager)
    }

    private fun chooseBaudRate() {
        val board = selected ?: return showToast("请先选择主板驱动")
        val options = selectableBaudRates(board)
        // selectableBaudRates never returns an empty list, so this means a single rate. It is
        // applied at once and no dialog is shown.
        if (options.size <= 1) {
            baudRate = board.connection.defaultBaudRate
            renderDraft()
            return
        }

        VioDialog.Builder()
            .setTitle("选择波特率")
            .setItems(options.map(Int::toString).toTypedArray()) { _, position ->
                baudRate = options[position]
                renderDraft()
            }
            .show(supportFragmentManager)
    }

    private fun editSetting(field: SettingField) {
        // Booleans toggle in place. Enums and integers with options open a list. Plain integers
        // open a numeric editor. Strings named in additionalPortSettings open the port picker, and
        // other strings open a text editor. Any other type does nothing.
        when (field.type) {
            SettingType.BOOLEAN -> {
                // A missing key counts as false, so the first tap stores true.
                val current = settings.get(field.key)?.asBoolean ?: false
                settings.addProperty(field.key, !current)
                renderDraft()
            }
            SettingType.ENUM -> chooseSettingOption(field, integerValue = false)
            SettingType.INTEGER -> {
                if (field.options.isEmpty()) editTextSetting(field) else chooseSettingOption(field, integerValue = true)
            }
            SettingType.STRING -> {
                if (selected?.additionalPortSettings?.values?.contains(field.key) == true) {
                    chooseAdditionalPort(field)
                } else {
                    editTextSetting(field)
                }
            }
            else -> Unit
        }
    }

    private fun applyBooleanSetting(field: SettingField, value: Boolean) {
        settings.addProperty(field.key, value)
        renderDraft()
    }

    private fun chooseSettingOption(field: SettingField, integerValue: Boolean) {
        val options = field.options
        VioDialog.Builder()
            .setTitle(field.title)
            .setItems(options.map(field::displayValue).toTypedArray()) { _, position ->
                val value = field.options[position]
                // Integer options are stored as JSON numbers and enum options as strings. The list
                // shows displayValue, but the raw option is what gets saved.
                if (integerValue) settings.addProperty(field.key, value.toLong()) else settings.addProperty(field.key, value)
                renderDraft()
            }
            .show(supportFragmentManager)
    }

    private fun chooseAdditionalPort(field: SettingField) {
        val ports = runCatching { transport.availablePorts() }.getOrElse { emptyList() }
        // Index 0 clears the setting, 1..ports.size pick a port and the last index opens free
        // text. With ports [A, B]: 0 clears, 1 gives A, 2 gives B, 3 opens the editor.
        val labels = (listOf("不使用") + ports + "自定义串口").toTypedArray()
        VioDialog.Builder()
            .setTitle(field.title)
            .setItems(labels) { _, position ->
                when {
                    position == 0 -> {
                        settings.remove(field.key)
                        // Clearing the secondary port also clears the tertiary one, because
                        // renderDraft shows tertiary only while a secondary port is set.
                        if (field.key == SECONDARY_PORT_KEY) settings.remove(TERTIARY_PORT_KEY)
                    }
                    position <= ports.size -> settings.addProperty(field.key, ports[position - 1])
                    else -> return@setItems editTextSetting(field)
                }
                renderDraft()
            }
            .show(supportFragmentManager)
    }

    private fun editTextSetting(field: SettingField) {
        VioDialog.Builder()
            .setTitle(field.title)
            .setEdit(true)
            .setInputType(
                if (field.type == SettingType.INTEGER) InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
                else InputType.TYPE_CLASS_TEXT
            )
            .setEditText(settingDraftValue(field))
            .setPositiveButton("确定") { _, text ->
                if (field.type == SettingType.INTEGER) {
                    // Empty or non-numeric input leaves the old integer value in place.
                    val value = text?.trim()?.toLongOrNull() ?: return@setPositiveButton
                    settings.addProperty(field.key, value)
                } else {
                    // Strings are stored as typed, without trimming, so an empty string is saved
                    // too.
                    settings.addProperty(field.key, text.orEmpty())
                }
                renderDraft()
            }
            .setNegativeButton("取消", null)
            .show(supportFragmentManager)
    }

    private fun connectDraft() {
        if (connecting) return
        val board = selected ?: return showToast("请先选择主板驱动")
        if (mode == ConnectionMode.MANUAL && port.isNullOrBlank()) return showToast("请选择主板串口")
        // A decoder that throws and a decoder that reports failure both end with a toast and no
        // connect. On success the decoded value replaces the raw draft in the installation.
        val validation = runCatching { board.settingsCodec.decode(settings) }.getOrElse {
            return showToast("驱动设置解析失败")
        }
        if (!validation.isSuccess) {
            return showToast(validation.error ?: "驱动设置无效")
        }

        // The environment comes from the live Connected installation only if it uses the same
        // driver. Otherwise the draft's own environment is used. Both are deep-copied so the new
        // installation shares no JSON objects with them.
        val currentReady = controller.state.value as? MainBoardState.Connected
        val preservedEnvironment = currentReady?.installation
            ?.takeIf { it.driverId == board.driverId }
            ?.environment
            ?.deepCopy()
            ?: environment?.deepCopy()
        val config = MainBoardInstallation(
            driverId = board.driverId,
            connection = BoardConnection(mode, if (mode == ConnectionMode.MANUAL) port else null, baudRate),
            settings = validation.value ?: JsonObject(),
            environment = preservedEnvironment
        )
        // Controls are locked and the progress bar shown before launching; the finally block
        // undoes all three on every outcome.
        connecting = true
        setControlsEnabled(false)
        binding.mProgress.visibility = View.VISIBLE
        setStatus("连接状态：正在验证${board.name}", R.color.app_blue)
        pageScope.launch {
            try {
                // The preference flag picks a save-only path in place of a real
                // controller.connect.
                val isNoSerial = preferences.configDevBean?.isNoSerial == true
                val result = if (isNoSerial) saveNoSerialConfig(config) else controller.connect(config)
                if (result.success) {
                    // On success the draft is reloaded from the returned config so the screen
                    // shows what was applied.
                    result.boardConfig?.let(::loadDraft)
                    setStatus(
                        if (isNoSerial) "连接状态：无下位机模式，配置已保存"
                        else "连接状态：成功 ${result.activePort.orEmpty()}",
                        R.color.app_green
                    )
                    MqttManager.publish(MessageUtil.putMainBoardMessage(mqttCodec.encodeBcpt(result, null)))
                    // The event's flag is true only after a real connection, not after a save-only
                    // run.
                    EventUtil.sendEvent(EventEnum.MAIN_BOARD_CONFIG_CHANGED, !isNoSerial)
                    showToast(if (isNoSerial) "无下位机模式：主板配置已保存" else "主板连接成功")
                } else {
                    setStatus("连接状态：${result.message}", R.color.app_red)
                    showToast(result.message)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
                setStatus("连接状态：主板连接异常", R.color.app_red)
                showToast("主板连接异常")
            } finally {
                connecting = false
                setControlsEnabled(true)
                binding.mProgress.visibility = View.GONE
            }
        }
    }

    /**
     * Calls prepareConnection and then stores the config without opening any port. The reported
     * port is the config's own, which is null in auto mode. Any other error becomes a failed
     * result with a write-failure code.
     */
    private suspend fun saveNoSerialConfig(config: MainBoardInstallation): ConnectionResult {
        return try {
            controller.prepareConnection()
            configStore.replace(config)
            ConnectionResult(
                success = true,
                message = "无下位机模式配置已保存",
                boardConfig = config,
                activePort = config.connection.port
            )
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            ConnectionResult(false, "CONFIG_WRITE_FAILED", "保存主板配置失败")
        }
    }

    private fun loadDraft(config: MainBoardInstallation) {
        // A driver id that is missing from the definitions leaves selected null, and the draft
        // then shows no driver.
        selected = controller.definitions.firstOrNull { it.driverId == config.driverId }
        mode = config.connection.mode
        port = config.connection.port
        baudRate = config.connection.baudRate
        // Deep copies keep later edits from changing the config object that was passed in.
        settings = config.settings.deepCopy()
        environment = config.environment?.deepCopy()
        renderDraft()
    }

    private fun selectDefinition(definition: BoardDefinition?) {
        // Changing the driver drops all settings and the environment and resets the baud rate to
        // the new driver's default.
        selected = definition
        settings = JsonObject()
        environment = null
        baudRate = definition?.connection?.defaultBaudRate
        renderDraft()
        setStatus("连接状态：配置待确认", R.color.white_light)
    }

    private fun renderDraft() {
        val board = selected
        val fields = board?.settingsSchema?.fields.orEmpty()
        val boardCapacityField = fields.firstOrNull { it.key == BOARD_CAPACITY_KEY }
        // With no driver, one board group is treated as active.
        val activeBoardCount = board?.activeBoardCount(settings) ?: 1
        val duplicatePortRoles = board?.additionalPortSettings?.values ?: emptyList()
        // The capacity field has its own row and is left out of the list. A field whose title
        // names board group N is shown only when N is at most the active count, unless its key is
        // an additional-port role. The tertiary port field appears only once the secondary port
        // holds a non-blank string. Example: with two active groups, a group-3 field is hidden.
        val visibleFields = fields.filterNot { it.key == BOARD_CAPACITY_KEY }
            .filter { field ->
                val boardGroup = boardGroupIndex(field)
                (boardGroup == null || boardGroup <= activeBoardCount || field.key in duplicatePortRoles) &&
                    (field.key != TERTIARY_PORT_KEY || hasConfiguredPort(settings, SECONDARY_PORT_KEY))
            }
        val boardCapacity = board?.let { resolvedBoardCapacity(it, boardCapacityField) }
        val baudOptions = board?.let(::selectableBaudRates).orEmpty()
        // A baud picker row is shown only when more than one rate is allowed; otherwise the
        // default rate is added to the driver subtitle.
        val manualBaud = baudOptions.size > 1

        binding.mItemAutoDetectPort.setSwitch(mode == ConnectionMode.AUTO, false)
        binding.mItemPort.visibility = if (mode == ConnectionMode.MANUAL) View.VISIBLE else View.GONE
        binding.mItemPort.subTitle = port?.takeIf(String::isNotBlank) ?: "未选择"
        binding.mItemDriver.subTitle = board?.let { concreteBoard ->
            val baselineText = if (manualBaud) "" else " · ${concreteBoard.connection.defaultBaudRate}bps"
            "${numberedName(concreteBoard)}$baselineText"
        } ?: "未选择"
        binding.mItemBaudRate.visibility = if (manualBaud) View.VISIBLE else View.GONE
        // A null baud rate means the driver default will be used.
        binding.mItemBaudRate.subTitle = baudRate?.let { "${it}bps" } ?: "使用驱动默认值"
        binding.mItemBoardCapacity.visibility = if (boardCapacityField == null) View.GONE else View.VISIBLE
        binding.mItemBoardCapacity.subTitle = boardCapacity?.let { "${it}路" } ?: "未设置"
        binding.mTvSettingsTitle.visibility = if (fields.isEmpty()) View.GONE else View.VISIBLE
        binding.mRvSettings.visibility = if (visibleFields.isEmpty()) View.GONE else View.VISIBLE
        binding.mTvSettingsTitle.setText("驱动设置")
        val boardGroupTitles = board?.let { concreteBoard ->
            boardGroupTitles(concreteBoard, boardCapacity, activeBoardCount)
        }.orEmpty()
        settingsAdapter.submit(visibleFields, settings, boardGroupTitles)
    }

    private fun boardGroupIndex(field: SettingField): Int? {
        // Takes the digits from a title that matches the group pattern. A missing title or no
        // match gives null, and the field is then treated as belonging to no group.
        return field.title?.let { BOARD_GROUP_TITLE.find(it)?.groupValues?.get(1)?.toIntOrNull() }
    }

    private fun numberedName(definition: BoardDefinition): String {
        // Numbers are 1-based positions in the definition list; a driver that is not in the list
        // is shown without a number.
        val index = controller.definitions.indexOfFirst { it.driverId == definition.driverId }
        return if (index >= 0) "【${index + 1}】${definition.name}" else definition.name
    }

    private fun boardGroupTitles(
        board: BoardDefinition,
        boardCapacity: Int?,
        boardCount: Int
    ): Map<String, String> {
        // For each group from 1 to boardCount it asks the channel mapping for that group's lanes
        // and skips groups with none. Each entry maps the group's base title to the same title
        // plus its first and last lane, for example lanes 1 to 10 shown as a 1-10 range.
        return (1..boardCount).mapNotNull { boardIndex ->
            val lanes = board.channelMapping.testChannelsForBank(boardIndex, boardCapacity)
            if (lanes.isEmpty()) {
                null
            } else {
                val baseTitle = "板组$boardIndex"
                baseTitle to "$baseTitle（货道${lanes.first()}-${lanes.last()}）"
            }
        }.toMap()
    }

    private fun renderState(state: MainBoardState) {
        // Ignored while connecting so the progress text stays; the next state emitted after the
        // connect updates the status.
        if (connecting) return
        when (state) {
            is MainBoardState.Unconfigured -> setStatus("连接状态：未配置", R.color.white_light)
            is MainBoardState.Connecting -> setStatus("连接状态：正在验证", R.color.app_blue)
            is MainBoardState.Connected -> setStatus("连接状态：已连接 ${state.activePort}", R.color.app_green)
            is MainBoardState.Failed -> setStatus("连接状态：${state.reason}", R.color.app_red)
        }
    }

    private fun selectableBaudRates(board: BoardDefinition): List<Int> {
        // An empty allowed set falls back to a one-item list holding the default rate.
        return board.connection.allowedBaudRates.takeIf(Set<Int>::isNotEmpty)
            ?.toList()
            ?: listOf(board.connection.defaultBaudRate)
    }

    private fun hasConfiguredPort(settings: JsonObject, key: String): Boolean {
        return runCatching {
            // True only for a non-blank JSON string; a number, an object, null or a missing key
            // all give false.
            settings.get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString.isNullOrBlank().not()
        }.getOrDefault(false)
    }

    private fun resolvedBoardCapacity(board: BoardDefinition, field: SettingField?): Int? {
        val saved = runCatching {
            settings.get(BOARD_CAPACITY_KEY)?.takeUnless(com.google.gson.JsonElement::isJsonNull)?.asInt
        }.getOrNull()
        // The saved capacity is used unless the field lists options and the saved value is not
        // among them. In that case, or when the value is missing, null or not an int, the
        // mapping's capacity is used. Example: options 8 and 16 with 12 saved falls back.
        return saved?.takeUnless {
            field != null && field.options.isNotEmpty() && saved.toString() !in field.options
        }
            ?: board.channelMapping.boardCapacity()
    }

    private fun settingDraftValue(field: SettingField): String {
        return runCatching {
            // A missing, null or non-primitive value falls through to a default: a fixed device
            // path for the secondary port of the union_creator driver, otherwise the field's
            // default or an empty string.
            settings.get(field.key)?.takeUnless(com.google.gson.JsonElement::isJsonNull)?.asString
        }.getOrNull()
            ?: if (selected?.driverId == "union_creator" && field.key == SECONDARY_PORT_KEY) "/dev/ttymxc2"
            else field.defaultValue.orEmpty()
    }

    private fun setControlsEnabled(enabled: Boolean) {
        binding.mItemAutoDetectPort.isEnabled = enabled
        binding.mItemPort.isEnabled = enabled
        binding.mItemDriver.isEnabled = enabled
        binding.mItemBaudRate.isEnabled = enabled
        binding.mBtnConnect.isEnabled = enabled
        // The settings list is locked through the adapter, together with the rows above it.
        settingsAdapter.setInteractionsEnabled(enabled)
    }

    private fun setStatus(text: String, colorRes: Int) {
        binding.mTvStatus.text = text
        binding.mTvStatus.setTextColor(ContextCompat.getColor(this, colorRes))
    }

    override fun onPause() {
        // Sets the presenter's pause flag while the page is not in the foreground; onResume clears
        // it again.
        mPresenter.isPaused = true
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        mPresenter.isPaused = false
    }

    override fun showTime(time: String?) {
        super.showTime(time)
        // Shows the countdown text in the title bar; a null time clears it.
        binding.mTitleBar.setSubtitle(time ?: "")
    }

    override fun onTimeOver() {
        super.onTimeOver()
        finish()
    }

    override fun onDestroy() {
        // Stops the state collector and any connect still running before the activity is torn
        // down.
        pageScope.cancel()
        super.onDestroy()
    }

    companion object {
        /**
         * Captures the group number after the prefix; the title must also have " - " followed by
         * at least one character.
         */
        private val BOARD_GROUP_TITLE = Regex("^板组([0-9]+) - .+$")

        private const val BOARD_CAPACITY_KEY = "boardCapacity"
        private const val SECONDARY_PORT_KEY = "secondaryPort"
        private const val TERTIARY_PORT_KEY = "tertiaryPort"
    }
}
