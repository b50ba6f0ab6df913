/*
 * Edits a mainboard's environment settings and turns them into a JSON payload: thermostat rows for
 * up to three cabinets, compressor runtime timings and a light control mode. Starting state comes
 * from the connected installation, or else from the fragment arguments. It is parsed into
 * BoardEnvironmentConfig and held in thermostat and lightConfig. bindConfig pushes that state into
 * the views and readConfig pulls it back. Each cabinet click handler first re-reads the views, so
 * typed values survive a rebind. initEventAndData must run before payload, save or any click,
 * since it loads the state and wires the listeners.
 */
package com.syravio.temon_set.ui.activity.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.syravio.temon_base.base.SimpleFragment
import com.syravio.temon_base.widget.VioDialog
import com.syravio.temon_set.R
import org.koin.core.context.GlobalContext
import com.syravio.temon_mainboard.core.BoardEnvironmentConfig
import com.syravio.temon_mainboard.api.MainBoardState as BoardState
import com.syravio.temon_mainboard.core.CabinetThermostatConfig
import com.syravio.temon_mainboard.core.ThermostatMode as ClimateMode
import com.syravio.temon_mainboard.api.MainBoardInstallation
import com.syravio.temon_set.databinding.EnvironmentBinding
import com.syravio.temon_mainboard.core.LightControlConfig
import com.syravio.temon_mainboard.core.LightControlMode as LightMode
import com.syravio.temon_mainboard.MainBoardController
import com.syravio.temon_mainboard.core.ThermostatControlConfig
import com.syravio.temon_mainboard.core.ThermostatRuntimePolicy
import com.syravio.temon_mainboard.core.ControlWindow as TimeWindow

/**
 * Implements EnvironmentControlEditor through payload, save and resetDraft; thermostat and
 * lightConfig hold the committed state, while the views act as the live draft of it.
 */
internal class RelayEnvironmentFragment : SimpleFragment<EnvironmentBinding>(),
    EnvironmentControlEditor {
    /**
     * Views of one cabinet row plus the cabinet config as it stood when rows() built it; that
     * snapshot goes stale once thermostat changes, so handlers rebuild rows rather than keep one.
     */
    data class Row(
        val container: View,
        val enable: ImageView,
        val mode: TextView,
        val target: EditText,
        val hysteresis: EditText,
        val scheduleStart: EditText,
        val scheduleEnd: EditText,
        val humidityContainer: View,
        val humiditySwitch: TextView,
        val humidityThreshold: EditText,
        val cabinet: CabinetThermostatConfig
    )

    /**
     * Resolved from the Koin global context on first use, so Koin must already hold a
     * MainBoardController by then.
     */
    private val controller: MainBoardController by lazy {
        GlobalContext.get().get<MainBoardController>()
    }
    private val gson = Gson()
    /**
     * Replaced as a whole by readConfig, updateCabinet and resetDraft rather than changed in
     * place.
     */
    private var thermostat = ThermostatControlConfig()
    /**
     * Null means no light settings yet; currentLight supplies an ALWAYS_OFF default in that case.
     */
    private var lightConfig: LightControlConfig? = null

    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): EnvironmentBinding = EnvironmentBinding.inflate(inflater, container, false)

    /**
     * A missing or unparsable environment does not fail: runCatching turns a parse error into
     * null, the thermostat falls back to defaults filled up to maxAddress, and lightConfig stays
     * null.
     */
    override fun initEventAndData() {
        binding.runtimeLayout.visibility =
            if (spec?.supportsRuntimePolicy == true) View.VISIBLE else View.GONE
        val environment =
            runCatching { gson.fromJson(environmentJson(), BoardEnvironmentConfig::class.java) }
                .getOrNull()
        thermostat =
            environment?.thermostatControl
                ?.fillCabinetRange(maxAddress)
                ?: ThermostatControlConfig().fillCabinetRange(maxAddress)
        lightConfig =
            environment?.lightControl
                ?.clampAddresses(maxAddress)
        bindConfig()
        initRows()
        initLight()
    }

    /**
     * Reads the views first so text typed since the last rebind reaches the payload; the light
     * part is the effective config, so a null draft is sent as the default.
     */
    override fun payload(): JsonObject {
        thermostat = readConfig()
        return gson.toJsonTree(
            BoardEnvironmentConfig(thermostatControl = thermostat, lightControl = currentLight())
        ).asJsonObject
    }

    /**
     * Adds nothing beyond payload; nothing here suspends.
     */
    override suspend fun save(): EnvironmentSaveResult = EnvironmentSaveResult(payload = payload())

    /**
     * Drops the draft in favor of defaults and redraws; unlike initEventAndData it ignores the
     * stored environment.
     */
    override fun resetDraft() {
        thermostat = ThermostatControlConfig().fillCabinetRange(maxAddress)
        lightConfig = null
        bindConfig()
    }

    /**
     * A missing or non-positive maxCabinetAddress falls back to 3, e.g. a spec value of 0 gives 3.
     */
    private val maxAddress get() = spec?.maxCabinetAddress?.takeIf { it > 0 } ?: 3
    private val spec get() = definition?.profile?.extraConfigSpec
    private val light get() = binding.lightControlEditor
    /**
     * Null unless the controller's current state is Connected, which sends the lookups below to
     * the fragment arguments instead.
     */
    private val connected get() = controller.state.value as? BoardState.Connected
    private val definition
        get() = controller.definitions.firstOrNull { it.driverId == driverId }
    /**
     * Prefers the live installation's driverId over the one stored in arguments by create.
     */
    private val driverId
        get() = connected?.installation?.driverId ?: arguments?.getString(ARG_DRIVER_ID)

    /**
     * The elvis binds looser than the safe calls, so only the argument string is parsed back into
     * a JsonObject; the installation's environment is used as it is.
     */
    private fun environmentJson() =
        connected?.installation?.environment ?: arguments?.getString(ARG_ENVIRONMENT)
            ?.let { gson.fromJson(it, JsonObject::class.java) }

    private fun initRows() {
        rows().forEach { row ->
            row.enable.setOnClickListener {
                // currentRow commits the views first, so the toggle starts from what the user sees
                // and pending edits are not lost by the rebind.
                val old = currentRow(row.cabinet.address).cabinet
                updateCabinet(
                    old.copy(enabled = !old.enabled)
                )
                bindConfig()
            }
            row.mode.setOnClickListener { showModeDialog(currentRow(row.cabinet.address)) }
            row.humiditySwitch.setOnClickListener {
                val old = currentRow(row.cabinet.address).cabinet
                updateCabinet(old.copy(humidityControlEnabled = !old.humidityControlEnabled))
                bindConfig()
            }
        }
    }

    private fun initLight() {
        light.alwaysOffButton.setOnClickListener {
            updateLight(LightMode.ALWAYS_OFF)
        }
        light.alwaysOnButton.setOnClickListener {
            updateLight(LightMode.ALWAYS_ON)
        }
        light.scheduledButton.setOnClickListener {
            updateLight(LightMode.SCHEDULED)
        }
    }

    /**
     * Overwrites every field from thermostat, so any text not yet pulled in by readConfig is lost;
     * the click handlers commit the views before calling it.
     */
    private fun bindConfig() {
        val runtime = thermostat.runtimePolicy.sanitized()
        binding.mEtCoolingPrepareMin.setText(minutes(runtime.coolingPrepareMillis).toString())
        binding.mEtHeatingPrepareMin.setText(minutes(runtime.heatingPrepareMillis).toString())
        binding.mEtCompressorMaxRunMin.setText(minutes(runtime.compressorMaxRunMillis).toString())
        binding.mEtCompressorRestMin.setText(minutes(runtime.compressorForceRestMillis).toString())
        rows().forEach { row ->
            row.container.visibility =
                if (row.cabinet.address <= maxAddress) View.VISIBLE else View.GONE
            row.enable.setImageResource(if (row.cabinet.enabled) R.mipmap.ic_true else R.mipmap.ic_circle)
            row.mode.text = modeLabel(row.cabinet.mode)
            row.target.setText(row.cabinet.targetTemp.toString())
            row.hysteresis.setText(row.cabinet.hysteresisTemp.toString())
            // Only the first window is shown; a cabinet without one shows as all day.
            val window = row.cabinet.windows.firstOrNull()?.sanitized() ?: TimeWindow.allDay()
            // Hours are whole: minutes are divided by 60, so a start of 510 minutes shows as 8.
            row.scheduleStart.setText((window.startMinuteOfDay / 60).toString())
            // A midnight end (0) is shown as 24, the reverse of readConfig, e.g. window 480..0
            // shows 8 to 24.
            row.scheduleEnd.setText((if (window.endMinuteOfDay == 0) 24 else window.endMinuteOfDay / 60).toString())
            row.humidityContainer.visibility =
                if (spec?.supportsHumidity == true) View.VISIBLE else View.GONE
            // The label doubles as the state readConfig reads back, so these strings must match
            // the comparison there.
            row.humiditySwitch.text = if (row.cabinet.humidityControlEnabled) "开启" else "关闭"
            row.humidityThreshold.setText(row.cabinet.humidityThreshold.toString())
        }
        bindLight()
    }

    /**
     * Paints all three buttons unselected, then highlights the one matching the current mode; any
     * other mode returns first, leaving all three plain.
     */
    private fun bindLight() {
        val normal = intArrayOf(
            resources.getColor(R.color.white),
            resources.getColor(R.color.white_hint)
        )
        val selected = intArrayOf(
            resources.getColor(R.color.app_yellow),
            resources.getColor(R.color.app_yellow_light)
        )
        light.alwaysOffButton.setBgColor(normal)
        light.alwaysOnButton.setBgColor(normal)
        light.scheduledButton.setBgColor(normal)
        when (currentLight().mode) {
            LightMode.ALWAYS_OFF -> light.alwaysOffButton
            LightMode.ALWAYS_ON -> light.alwaysOnButton
            LightMode.SCHEDULED -> light.scheduledButton
            else -> return
        }.setBgColor(selected)
    }

    /**
     * Starts from currentLight so a null draft picks up the default window and addresses before
     * the mode changes.
     */
    private fun updateLight(mode: LightMode) {
        lightConfig = currentLight().copy(mode = mode)
        bindLight()
    }

    /**
     * Builds a fresh config from the views, keeping each cabinet's stored value wherever a field
     * is blank or not a number.
     */
    private fun readConfig(): ThermostatControlConfig {
        fun Row.readCabinet(): CabinetThermostatConfig {
            // Start hours are clamped to 0..23 and end hours to 0..24; a blank end gives 24 and
            // typing 30 also gives 24, both stored as 0.
            val start = intValue(scheduleStart, 0).coerceIn(0, 23)
            val end = intValue(scheduleEnd, 24).coerceIn(0, 24)
            return cabinet.copy(
                targetTemp = intValue(target, cabinet.targetTemp),
                hysteresisTemp = intValue(hysteresis, cabinet.hysteresisTemp),
                // An end hour of 24 is stored as 0 (midnight).
                windows = listOf(TimeWindow(start * 60, if (end == 24) 0 else end * 60)),
                humidityControlEnabled = spec?.supportsHumidity == true && humiditySwitch.text == "开启",
                humidityThreshold = intValue(humidityThreshold, cabinet.humidityThreshold)
            ).sanitized(maxAddress)
        }
        // Only rows up to maxAddress are read, e.g. with maxAddress 2 row 3 is ignored.
        return ThermostatControlConfig(
            cabinets = rows().filter { it.cabinet.address <= maxAddress }
                .map { it.readCabinet() },
            runtimePolicy = readRuntimePolicy()
        ).fillCabinetRange(maxAddress)
    }

    /**
     * Fields hold minutes; a blank or invalid field keeps the old value. Entering 5 gives 300_000
     * ms and a negative entry becomes 0.
     */
    private fun readRuntimePolicy(): ThermostatRuntimePolicy {
        val old = thermostat.runtimePolicy.sanitized()
        // Without runtime policy support the hidden fields are ignored and the stored policy is
        // kept.
        if (spec?.supportsRuntimePolicy != true) return old
        return ThermostatRuntimePolicy(
            coolingPrepareMillis = millis(
                intValue(
                    binding.mEtCoolingPrepareMin,
                    minutes(old.coolingPrepareMillis)
                )
            ),
            heatingPrepareMillis = millis(
                intValue(
                    binding.mEtHeatingPrepareMin,
                    minutes(old.heatingPrepareMillis)
                )
            ),
            compressorMaxRunMillis = millis(
                intValue(
                    binding.mEtCompressorMaxRunMin,
                    minutes(old.compressorMaxRunMillis)
                )
            ),
            compressorForceRestMillis = millis(
                intValue(
                    binding.mEtCompressorRestMin,
                    minutes(old.compressorForceRestMillis)
                )
            )
        ).sanitized()
    }

    /**
     * Stored or default, the config is clamped to maxAddress on every read, so its addresses
     * follow the current cabinet count.
     */
    private fun currentLight(): LightControlConfig = (lightConfig ?: LightControlConfig(
        LightMode.ALWAYS_OFF,
        listOf(TimeWindow.allDay()),
        addresses = (1..maxAddress).toList()
    )).clampAddresses(maxAddress)

    /**
     * Side effect: commits the views into thermostat before looking up the row. first throws if no
     * row has the address; rows() only offers 1 to 3.
     */
    private fun currentRow(address: Int): Row {
        thermostat = readConfig()
        return rows().first { row -> row.cabinet.address == address }
    }

    private fun row(
        address: Int,
        container: View,
        enable: ImageView,
        mode: TextView,
        target: EditText,
        hysteresis: EditText,
        scheduleStart: EditText,
        scheduleEnd: EditText,
        humidityContainer: View,
        humiditySwitch: TextView,
        humidityThreshold: EditText,
        cabinets: Map<Int, CabinetThermostatConfig>
    ) = Row(
        container, enable, mode, target, hysteresis, scheduleStart, scheduleEnd,
        humidityContainer, humiditySwitch, humidityThreshold,
        cabinets[address] ?: CabinetThermostatConfig(address)
    )

    /**
     * Rebuilt on each call from thermostat, so each Row's cabinet matches the state at that
     * moment; only addresses 1 to 3 have views.
     */
    private fun rows(): List<Row> {
        // Keyed by address; an address with no entry gets a default CabinetThermostatConfig in
        // row().
        val cabinets = thermostat.fillCabinetRange(maxAddress).cabinets.associateBy { it.address }
        return listOf(
            row(
                1,
                binding.mActiveRow1,
                binding.mIvActiveEnable1,
                binding.mTvActiveMode1,
                binding.mEtActiveTarget1,
                binding.mEtActiveHysteresis1,
                binding.mEtActiveScheduleStart1,
                binding.mEtActiveScheduleEnd1,
                binding.mLayoutActiveHumidity1,
                binding.mTvActiveHumiditySwitch1,
                binding.mEtActiveHumidityThreshold1,
                cabinets
            ),
            row(
                2,
                binding.mActiveRow2,
                binding.mIvActiveEnable2,
                binding.mTvActiveMode2,
                binding.mEtActiveTarget2,
                binding.mEtActiveHysteresis2,
                binding.mEtActiveScheduleStart2,
                binding.mEtActiveScheduleEnd2,
                binding.mLayoutActiveHumidity2,
                binding.mTvActiveHumiditySwitch2,
                binding.mEtActiveHumidityThreshold2,
                cabinets
            ),
            row(
                3,
                binding.mActiveRow3,
                binding.mIvActiveEnable3,
                binding.mTvActiveMode3,
                binding.mEtActiveTarget3,
                binding.mEtActiveHysteresis3,
                binding.mEtActiveScheduleStart3,
                binding.mEtActiveScheduleEnd3,
                binding.mLayoutActiveHumidity3,
                binding.mTvActiveHumiditySwitch3,
                binding.mEtActiveHumidityThreshold3,
                cabinets
            )
        )
    }

    /**
     * Commits the views, then swaps in the given cabinet by address, sanitized first. An address
     * not in the list leaves the cabinets unchanged.
     */
    private fun updateCabinet(cabinet: CabinetThermostatConfig) {
        thermostat = readConfig().copy(
            cabinets = readConfig().cabinets.map {
                if (it.address == cabinet.address) cabinet.sanitized(maxAddress) else it
            }
        )
    }

    /**
     * The row is captured when the dialog opens; picking an item copies that cabinet with the
     * chosen mode and redraws.
     */
    private fun showModeDialog(row: Row) {
        val modes = ClimateMode.values()
        VioDialog.Builder()
            .setTitle("选择${row.cabinet.address}柜模式")
            .setItems(modes.map { modeLabel(it) }.toTypedArray()) { _, index ->
                updateCabinet(row.cabinet.copy(mode = modes[index]))
                bindConfig()
            }
            .show(parentFragmentManager)
    }

    private fun modeLabel(mode: ClimateMode) = when (mode) {
        ClimateMode.NORMAL -> "常温"
        ClimateMode.COOLING -> "制冷"
        ClimateMode.HEATING -> "加热"
        ClimateMode.DISABLED -> "停用"
    }

    /**
     * Truncates toward zero, so 90_000 ms gives 1 minute.
     */
    private fun minutes(ms: Long) = (ms / 60_000L).toInt()
    private fun millis(min: Int) = min.coerceAtLeast(0) * 60_000L
    /**
     * Blank, whitespace-only or non-numeric text yields the default; surrounding spaces are
     * trimmed, e.g. " 12 " gives 12.
     */
    private fun intValue(input: EditText, default: Int) =
        input.text?.toString()?.trim()?.toIntOrNull() ?: default

    companion object {
        private const val ARG_ENVIRONMENT = "environment"
        private const val ARG_DRIVER_ID = "driver_id"
        /**
         * With a null installation the bundle is empty and lookups depend on a connected
         * controller state; the environment is stored as its string form and parsed back by
         * environmentJson.
         */
        fun create(installation: MainBoardInstallation?) = RelayEnvironmentFragment().apply {
            arguments = Bundle().apply {
                if (installation != null) {
                    putString(ARG_DRIVER_ID, installation.driverId)
                    installation.environment?.let { putString(ARG_ENVIRONMENT, it.toString()) }
                }
            }
        }
    }
}
