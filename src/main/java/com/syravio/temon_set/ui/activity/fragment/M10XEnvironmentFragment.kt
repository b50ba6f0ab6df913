/*
 * Edits and saves per-cabinet thermostat settings, a light mode and, where the board spec supports
 * it, compressor runtime timings for a serial-connected main board. initEventAndData loads the
 * stored configs from preferences, sanitizes them against the board's cabinet count and binds them
 * into three fixed view rows. Click handlers first fold the on-screen text back into
 * thermostatConfig through readConfig, then change one field and rebind. thermostatConfig and
 * lightConfig are the shared draft state, and rows() derives its rows from thermostatConfig on
 * every call, so that field must be updated before rebinding. save reads the form once more and
 * passes both configs to BoardExtraConfigApplier, while serial frames received meanwhile are
 * parsed for temperature and humidity and forwarded to COMHelper.
 */
package com.syravio.temon_set.ui.activity.fragment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.syravio.temon_base.base.SimpleFragment
import com.syravio.temon_base.helper.serial.COMHelper
import com.syravio.temon_base.helper.serial.ComParseData
import com.syravio.temon_base.helper.serial.mainboard.BoardExtraConfigApplier
import com.syravio.temon_base.helper.serial.mainboard.BoardExtraConfigUpdate
import com.syravio.temon_base.helper.serial.mainboard.control.CabinetThermostatConfig
import com.syravio.temon_base.helper.serial.mainboard.control.ControlWindow
import com.syravio.temon_base.helper.serial.mainboard.control.LightControlConfig
import com.syravio.temon_base.helper.serial.mainboard.control.LightControlMode
import com.syravio.temon_base.helper.serial.mainboard.control.ThermostatControlConfig
import com.syravio.temon_base.helper.serial.mainboard.control.ThermostatMode
import com.syravio.temon_base.helper.serial.mainboard.control.ThermostatRuntimePolicy
import com.syravio.temon_base.helper.serial.mainboard.core.BoardExtraConfigSpec
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import com.syravio.temon_base.widget.VioDialog
import com.syravio.temon_set.R
import org.koin.core.context.GlobalContext
import unnamed.EnvironmentBinding

/**
 * Implements EnvironmentControlEditor so a host can call resetDraft and save, while the form
 * itself holds the values between those calls.
 */
class M10XEnvironmentFragment : SimpleFragment<EnvironmentBinding>(), EnvironmentControlEditor {
    private val preferences: BasePreferencesHelper by lazy {
        GlobalContext.get().get<BasePreferencesHelper>()
    }
    /**
     * Draft thermostat settings, rebuilt from the form by readConfig on each row click, so it may
     * lag the visible inputs until readConfig runs.
     */
    private var thermostatConfig = ThermostatControlConfig()
    /**
     * Null means no light config yet, and currentLight then supplies an ALWAYS_OFF, all-day
     * default covering addresses 1 through maxAddress.
     */
    private var lightConfig: LightControlConfig? = null

    /**
     * Read from COMHelper on every access rather than cached, so each check sees the spec current
     * at that moment.
     */
    private val spec: BoardExtraConfigSpec
        get() = COMHelper.currentBoardExtraConfigSpec()

    /**
     * A missing or non-positive maximum falls back to the default, so null or 0 gives 3, while 2
     * hides the third row.
     */
    private val maxAddress: Int
        get() = spec.maxCabinetAddress?.takeIf { it > 0 } ?: DEFAULT_CABINET_COUNT

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): EnvironmentBinding {
        return EnvironmentBinding.inflate(inflater, container, false)
    }

    override fun initEventAndData() {
        // When the spec lacks runtime policy support, these inputs are hidden, and bindConfig and
        // readRuntimePolicy skip them.
        binding.runtimeLayout.visibility = if (spec.supportsRuntimePolicy) View.VISIBLE else View.GONE
        // A missing preference falls back to the defaults, and both configs are sanitized against
        // maxAddress before any binding.
        thermostatConfig = (preferences.thermostatControlConfig ?: ThermostatControlConfig())
            .sanitized(maxAddress)
        lightConfig = preferences.lightControlConfig?.sanitized(maxAddress)
        bindConfig()
        initRows()
        initLight()
    }

    /**
     * Temperature and humidity are parsed independently from the same frame, so one frame may
     * trigger both notifications or neither.
     */
    override fun onSerialData(btName: String?, hexData: String) {
        COMHelper.parseCurrentMainBoardTemp(btName, hexData)?.let {
            COMHelper.notifyTemperatureFromSerial(btName, hexData, it)
        }
        ComParseData.parseHumidity(btName, hexData)?.let {
            COMHelper.notifyHumidityFromSerial(btName, hexData, it)
        }
    }

    /**
     * Discards the draft without touching preferences; clearing lightConfig makes currentLight
     * return its default.
     */
    override fun resetDraft() {
        thermostatConfig = ThermostatControlConfig().sanitized(maxAddress)
        lightConfig = null
        bindConfig()
    }

    override suspend fun save(): EnvironmentSaveResult {
        // Captures typed values that no click has yet read back, before applying.
        thermostatConfig = readConfig()
        val result = BoardExtraConfigApplier.apply(
            preferences = preferences,
            spec = spec,
            update = BoardExtraConfigUpdate(
                thermostatControlConfig = thermostatConfig,
                lightControlConfig = currentLight()
            )
        )
        // Only the applier's failedItems reach the caller.
        return EnvironmentSaveResult(result.failedItems)
    }

    private fun bindConfig() {
        if (spec.supportsRuntimePolicy) {
            // Stored millis are shown as whole minutes, so 150_000 ms shows as 2 because minutes
            // truncates.
            val policy = thermostatConfig.runtimePolicy.sanitized()
            binding.coolingPrepareInput.setText(minutes(policy.coolingPrepareMillis).toString())
            binding.heatingPrepareInput.setText(minutes(policy.heatingPrepareMillis).toString())
            binding.compressorMaxRunInput.setText(minutes(policy.compressorMaxRunMillis).toString())
            binding.compressorRestInput.setText(minutes(policy.compressorForceRestMillis).toString())
        }

        rows().forEach { row ->
            row.container.visibility = if (row.cabinet.address <= maxAddress) View.VISIBLE else View.GONE
            row.enableView.setImageResource(if (row.cabinet.enabled) R.mipmap.ic_true else R.mipmap.ic_circle)
            row.modeView.text = displayName(row.cabinet.mode)
            row.targetView.setText(row.cabinet.targetTemp.toString())
            row.deadZoneView.setText(row.cabinet.hysteresisTemp.toString())
            // Only the first window is editable here, and a missing first window is shown as all
            // day.
            val window = row.cabinet.windows.firstOrNull()?.sanitized() ?: ControlWindow.allDay()
            // Minutes are shown as whole hours, so 510 shows 8, and the half hour is lost the next
            // time readConfig runs.
            row.scheduleStartView.setText((window.startMinuteOfDay / 60).toString())
            // End minute 0 means end of day and is shown as 24, while 1080 shows 18.
            row.scheduleEndView.setText((if (window.endMinuteOfDay == 0) 24 else window.endMinuteOfDay / 60).toString())
            row.humidityContainer.visibility = if (spec.supportsHumidity) View.VISIBLE else View.GONE
            // readConfig compares this label against the same enabled literal, so the text is the
            // only place the switch state lives between reads.
            row.humiditySwitchView.text = if (row.cabinet.humidityControlEnabled) "开启" else "关闭"
            row.humidityThresholdView.setText(row.cabinet.humidityThreshold.toString())
        }
        bindLight()
    }

    private fun bindLight() {
        // All three buttons are reset to the white pair first, then only the button for the
        // current mode turns yellow; any other mode leaves all three white.
        val white = intArrayOf(resources.getColor(R.color.white), resources.getColor(R.color.white_hint))
        val yellow = intArrayOf(
            resources.getColor(R.color.app_yellow),
            resources.getColor(R.color.app_yellow_light)
        )
        binding.includedBinding.offButton.setBgColor(white)
        binding.includedBinding.onButton.setBgColor(white)
        binding.includedBinding.extraButton.setBgColor(white)
        when (currentLight().mode) {
            LightControlMode.ALWAYS_OFF -> binding.includedBinding.offButton.setBgColor(yellow)
            LightControlMode.ALWAYS_ON -> binding.includedBinding.onButton.setBgColor(yellow)
            LightControlMode.SCHEDULED -> binding.includedBinding.extraButton.setBgColor(yellow)
            else -> Unit
        }
    }

    private fun initRows() {
        rows().forEach { row ->
            row.enableView.setOnClickListener {
                // currentRow folds the whole form into thermostatConfig first, so toggling keeps
                // unsaved edits in the other fields.
                val current = currentRow(row.cabinet.address) ?: return@setOnClickListener
                updateCabinet(current.cabinet.copy(enabled = !current.cabinet.enabled))
                bindConfig()
            }
            row.modeView.setOnClickListener {
                val current = currentRow(row.cabinet.address) ?: return@setOnClickListener
                // The dialog receives the refreshed row, whose cabinet already holds the form's
                // current values.
                showModeDialog(current)
            }
            row.humiditySwitchView.setOnClickListener {
                val current = currentRow(row.cabinet.address) ?: return@setOnClickListener
                updateCabinet(current.cabinet.copy(humidityControlEnabled = !current.cabinet.humidityControlEnabled))
                bindConfig()
            }
        }
    }

    private fun showModeDialog(row: Row) {
        // The dialog index maps straight onto values() order, and getOrNull ignores an
        // out-of-range index.
        val modes = ThermostatMode.values()
        VioDialog.Builder()
            .setTitle("选择${row.cabinet.address}柜模式")
            .setItems(modes.map { displayName(it) }.toTypedArray()) { _, index ->
                val mode = modes.getOrNull(index) ?: return@setItems
                // row.cabinet is the snapshot taken when the dialog opened, while updateCabinet
                // rereads the form for the other cabinets.
                updateCabinet(row.cabinet.copy(mode = mode))
                bindConfig()
            }
            .show(parentFragmentManager)
    }

    private fun initLight() {
        binding.includedBinding.offButton.setOnClickListener { updateLight(LightControlMode.ALWAYS_OFF) }
        binding.includedBinding.onButton.setOnClickListener { updateLight(LightControlMode.ALWAYS_ON) }
        binding.includedBinding.extraButton.setOnClickListener { updateLight(LightControlMode.SCHEDULED) }
    }

    private fun updateLight(mode: LightControlMode) {
        // Changing the mode keeps the existing windows and addresses, or the default ones when
        // lightConfig was null.
        lightConfig = currentLight().copy(mode = mode)
        bindLight()
    }

    private fun currentLight(): LightControlConfig {
        // Both a stored and a default config are re-sanitized against the current maxAddress on
        // every call.
        return (lightConfig ?: LightControlConfig(
            mode = LightControlMode.ALWAYS_OFF,
            windows = listOf(ControlWindow.allDay()),
            addresses = (1..maxAddress).toList()
        )).sanitized(maxAddress)
    }

    private fun readConfig(): ThermostatControlConfig {
        // Rows come from thermostatConfig, so fields without an input (enabled, mode, later
        // windows) keep their draft values while screen fields override.
        val cabinets = rows().filter { it.cabinet.address <= maxAddress }.map { row ->
            val start = intValue(row.scheduleStartView, 0).coerceIn(0, 23)
            val end = intValue(row.scheduleEndView, 24).coerceIn(0, 24)
            // An end hour of 24 is stored as minute 0 (end of day).
            val firstWindow = ControlWindow(start * 60, if (end == 24) 0 else end * 60).sanitized()
            // Only the first window is replaced, and any later windows are kept unchanged.
            row.cabinet.copy(
                targetTemp = intValue(row.targetView, row.cabinet.targetTemp),
                hysteresisTemp = intValue(row.deadZoneView, row.cabinet.hysteresisTemp),
                windows = listOf(firstWindow) + row.cabinet.windows.drop(1),
                humidityControlEnabled = spec.supportsHumidity &&
                    row.humiditySwitchView.text.toString() == "开启",
                humidityThreshold = intValue(row.humidityThresholdView, row.cabinet.humidityThreshold)
            ).sanitized(maxAddress)
        }
        return ThermostatControlConfig(
            cabinets = cabinets,
            runtimePolicy = readRuntimePolicy()
        ).sanitized(maxAddress)
    }

    private fun readRuntimePolicy(): ThermostatRuntimePolicy {
        // Without spec support the stored policy is returned unchanged; otherwise each minute
        // input becomes millis, unparsable text keeps the current value and negatives become 0.
        val current = thermostatConfig.runtimePolicy.sanitized()
        if (!spec.supportsRuntimePolicy) return current
        return ThermostatRuntimePolicy(
            coolingPrepareMillis = millis(intValue(binding.coolingPrepareInput, minutes(current.coolingPrepareMillis))),
            heatingPrepareMillis = millis(intValue(binding.heatingPrepareInput, minutes(current.heatingPrepareMillis))),
            compressorMaxRunMillis = millis(intValue(binding.compressorMaxRunInput, minutes(current.compressorMaxRunMillis))),
            compressorForceRestMillis = millis(intValue(binding.compressorRestInput, minutes(current.compressorForceRestMillis)))
        ).sanitized()
    }

    private fun currentRow(address: Int): Row? {
        // This side effect overwrites thermostatConfig with the form contents, which every click
        // handler relies on before it rebinds.
        thermostatConfig = readConfig()
        return rows().firstOrNull { it.cabinet.address == address }
    }

    /**
     * Replaces the cabinet whose address matches inside a freshly read config; if no address
     * matches, the list is unchanged.
     */
    private fun updateCabinet(config: CabinetThermostatConfig) {
        val current = readConfig()
        thermostatConfig = current.copy(
            cabinets = readConfig().cabinets.map { cabinet ->
                if (cabinet.address == config.address) config.sanitized(maxAddress) else cabinet
            }
        )
    }

    private fun rows(): List<Row> {
        // Keyed by address, so a duplicate address keeps the last cabinet, and an address missing
        // from the config gets a default CabinetThermostatConfig in row().
        val cabinets = thermostatConfig.sanitized(maxAddress).cabinets.associateBy { it.address }
        // Exactly three rows are wired to fixed bindings, so addresses above 3 never get a row.
        return listOf(
            row(1, binding.activeRow1, binding.enableIcon1, binding.modeLabel1, binding.targetInput1, binding.hysteresisInput1, binding.scheduleStartInput1, binding.scheduleEndInput1, binding.humidityLayout1, binding.humiditySwitch1, binding.thresholdInput1, cabinets),
            row(2, binding.activeRow2, binding.enableIcon2, binding.modeLabel2, binding.targetInput2, binding.hysteresisInput2, binding.scheduleStartInput2, binding.scheduleEndInput2, binding.humidityLayout2, binding.humiditySwitch2, binding.thresholdInput2, cabinets),
            row(3, binding.activeRow3, binding.enableIcon3, binding.modeLabel3, binding.targetInput3, binding.hysteresisInput3, binding.scheduleStartInput3, binding.scheduleEndInput3, binding.humidityLayout3, binding.humiditySwitch3, binding.thresholdInput3, cabinets)
        )
    }

    private fun row(
        address: Int,
        container: View,
        enableView: ImageView,
        modeView: TextView,
        targetView: EditText,
        deadZoneView: EditText,
        scheduleStartView: EditText,
        scheduleEndView: EditText,
        humidityContainer: View,
        humiditySwitchView: TextView,
        humidityThresholdView: EditText,
        cabinets: Map<Int, CabinetThermostatConfig>
    ): Row = Row(
        container = container,
        enableView = enableView,
        modeView = modeView,
        targetView = targetView,
        deadZoneView = deadZoneView,
        scheduleStartView = scheduleStartView,
        scheduleEndView = scheduleEndView,
        humidityContainer = humidityContainer,
        humiditySwitchView = humiditySwitchView,
        humidityThresholdView = humidityThresholdView,
        cabinet = cabinets[address] ?: CabinetThermostatConfig(address = address)
    )

    /**
     * Whitespace is trimmed, and empty, null or non-integer text returns the default, so " 12 "
     * gives 12 while "1.5" gives the default.
     */
    private fun intValue(editText: EditText, default: Int): Int =
        editText.text?.toString()?.trim()?.toIntOrNull() ?: default

    /**
     * Integer division truncates, so 119_999 ms gives 1.
     */
    private fun minutes(millis: Long): Int = (millis / 60_000L).toInt()

    /**
     * Negative minutes clamp to 0, and 5 gives 300_000.
     */
    private fun millis(minutes: Int): Long = minutes.coerceAtLeast(0) * 60_000L

    /**
     * The same labels are shown in the rows and listed in the mode dialog in values() order.
     */
    private fun displayName(mode: ThermostatMode): String = when (mode) {
        ThermostatMode.NORMAL -> "常温"
        ThermostatMode.COOLING -> "制冷"
        ThermostatMode.HEATING -> "加热"
        ThermostatMode.DISABLED -> "停用"
    }

    /**
     * Pairs one cabinet's views with a config snapshot taken when rows() was called; the snapshot
     * goes stale once thermostatConfig changes.
     */
    data class Row(
        val container: View,
        val enableView: ImageView,
        val modeView: TextView,
        val targetView: EditText,
        val deadZoneView: EditText,
        val scheduleStartView: EditText,
        val scheduleEndView: EditText,
        val humidityContainer: View,
        val humiditySwitchView: TextView,
        val humidityThresholdView: EditText,
        val cabinet: CabinetThermostatConfig
    )

    companion object {
        /**
         * Used when the spec gives no positive maximum cabinet address, and it equals the number
         * of rows wired in rows().
         */
        private const val DEFAULT_CABINET_COUNT = 3
    }
}
