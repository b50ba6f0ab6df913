/*
 * Edits the environment settings of each cabinet on a main board: compartment modes, cooling and
 * heating targets, light and energy-saving windows. It also shows live compartment temperatures
 * and sends restore-price and restore-inventory commands. resolveConfig builds the draft from the
 * live connection, the creation argument or defaults. bindConfig then renders one button per
 * cabinet type and one editable row for the selected type. readConfig pulls edits from that row
 * back into the shared config before any re-render or payload. Controller events drive
 * refreshRuntimeSnapshot on uiScope, which initEventAndData recreates and onDestroyView cancels.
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
import com.syravio.temon_base.helper.util.ToastUtil
import com.syravio.temon_base.widget.EffectColorButton
import com.syravio.temon_set.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.core.context.GlobalContext
import com.syravio.temon_mainboard.api.BoardEvent
import com.syravio.temon_mainboard.api.MainBoardState as BoardState
import com.syravio.temon_mainboard.core.EasyTouchEnvironmentConfig
import com.syravio.temon_mainboard.api.MainBoardInstallation
import unnamed.FragmentEasyTouchEnvironmentBinding
import com.syravio.temon_mainboard.MainBoardController
import com.syravio.temon_mainboard.core.BoardCommandResult

class EasyTouchEnvironmentFragment : SimpleFragment<FragmentEasyTouchEnvironmentBinding>(), EnvironmentControlEditor {

    companion object {
        private const val ARG_ENVIRONMENT = "environment"
        const val DEFAULT_PRICE = 1
        const val DEFAULT_INVENTORY = 99
        const val ACTION_IDLE = "IDLE"
        const val ACTION_RUNNING = "RUNNING"
        const val ACTION_SUCCESS = "SUCCESS"
        /**
         * Each state string is compared directly with the commandProgress.state value from the
         * controller snapshot, and ACTION_PROGRESS_POLL_MS is the delay between polls of that
         * progress.
         */
        const val ACTION_PROGRESS_POLL_MS = 250L

        /**
         * Stores the installation's environment JSON as a string argument; if the installation or
         * its environment is null, the bundle stays empty and resolveConfig falls back to
         * defaults.
         */
        fun create(installation: MainBoardInstallation?): EasyTouchEnvironmentFragment {
            return EasyTouchEnvironmentFragment().apply {
                arguments = Bundle().apply {
                    installation?.environment?.let { putString(ARG_ENVIRONMENT, it.toString()) }
                }
            }
        }
    }
    data class ActionProgress(val commandId: Long, val state: String)

    /**
     * Resolved lazily from the Koin root scope on first access, so it is not looked up until the
     * fragment first uses the controller.
     */
    private val controller: MainBoardController by lazy { GlobalContext.get().scopeRegistry.rootScope.get() }
    private val gson = Gson()
    private var config = EasyTouchEnvironmentConfig()
    private var selectedCabinetType: Int? = null
    /**
     * bindConfig adds a row only for the selected cabinet, so this list holds zero or one entry;
     * readConfig can pick up edits only for cabinets that have a row.
     */
    private val rows = mutableListOf<Row>()
    private var uiScope = newUiScope()
    /**
     * Maps cabinet type to (left, right) actual temperature, rebuilt on each
     * refreshRuntimeSnapshot.
     */
    private var telemetry = emptyMap<Int, Pair<Int, Int>>()

    /**
     * Returns null when the snapshot, the commandProgress object or either field is missing; the
     * early returns inside the lambda leave actionProgress itself, and runCatching turns
     * conversion exceptions into null.
     */
    private fun actionProgress(): ActionProgress? {
        val node = controller.environmentSnapshot()?.getAsJsonObject("commandProgress") ?: return null
        return runCatching { ActionProgress(node.get("commandId")?.asLong ?: return null, node.get("state")?.asString ?: return null) }.getOrNull()
    }

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?) = FragmentEasyTouchEnvironmentBinding.inflate(inflater, container, false)

    /**
     * The old scope is cancelled first so collectors from an earlier view stop; the config is
     * resolved before the snapshot refresh so that refresh compares runtime cabinet types against
     * the resolved draft.
     */
    override fun initEventAndData() {
        uiScope.cancel()
        uiScope = newUiScope()
        config = resolveConfig()
        refreshRuntimeSnapshot()
        bindConfig()
        binding.restorePriceButton.setOnClickListener { executeAction("RESTORE_PRICE", DEFAULT_PRICE) }
        binding.restoreInventoryButton.setOnClickListener { executeAction("RESTORE_INVENTORY", DEFAULT_INVENTORY) }
        // Collects until uiScope is cancelled; only frame and temperature events trigger a
        // refresh, and other events are ignored.
        uiScope.launch {
            controller.events.collect { event ->
                if (event is BoardEvent.FrameReceived || event is BoardEvent.TemperatureReceived) {
                    refreshRuntimeSnapshot()
                }
            }
        }
    }

    override fun onDestroyView() {
        uiScope.cancel()
        super.onDestroyView()
    }

    override fun onSerialData(execute: String?, hexData: String) = Unit

    override fun payload(): JsonObject {
        // Reads the visible row first so unsaved typing is included, and also stores the result
        // back as the current config.
        config = readConfig().sanitized()
        return gson.toJsonTree(config).asJsonObject
    }

    override fun resetDraft() {
        // Keeps the current cabinet types but replaces each with a default Cabinet; with no
        // cabinets the draft falls back to a single type 11.
        val nextTypes = config.cabinets.map { it.cabinetType }.ifEmpty { listOf(11) }
        config = EasyTouchEnvironmentConfig(nextTypes.map { EasyTouchEnvironmentConfig.Cabinet(it) }).sanitized()
        bindConfig()
    }

    /**
     * Nothing is written here; the result always reports persisted = false.
     */
    override suspend fun save() = EnvironmentSaveResult(persisted = false)

    private fun executeAction(action: String, value: Int) {
        // Captures the progress before sending so a fresh command can be told apart from the
        // previous one, and refuses to send while the previous command still reports RUNNING.
        val baseline = actionProgress()
        if (baseline?.state == ACTION_RUNNING) {
            ToastUtil.shortShow(requireContext(), "上一条主控指令仍在执行")
            return
        }
        val command = JsonObject().apply {
            addProperty("action", action)
            addProperty("value", value)
        }
        val sendStatus = controller.executeAction(command)
        if (sendStatus != BoardCommandResult.SENT) {
            ToastUtil.shortShow(requireContext(), "指令执行失败：$sendStatus")
            return
        }
        val initial = actionProgress()
        // The send only counts as accepted if progress now shows a larger commandId than the
        // baseline (0 when there was none); e.g. baseline 5 and initial 6 starts polling id 6,
        // while initial still 5 shows a failure toast.
        if (initial == null || initial.commandId <= (baseline?.commandId ?: 0L)) {
            ToastUtil.shortShow(requireContext(), "指令执行失败：任务状态不可用")
            return
        }
        val commandId = initial.commandId
        ToastUtil.shortShow(requireContext(), "指令执行中")
        // Poll the controller until the command sent above finishes or its progress disappears.
        uiScope.launch {
            while (true) {
                delay(ACTION_PROGRESS_POLL_MS)
                val current = actionProgress()
                if (current == null || current.commandId != commandId) {
                    ToastUtil.shortShow(requireContext(), "指令执行失败：任务状态已丢失")
                    return@launch
                }
                // IDLE and RUNNING keep polling; SUCCESS ends with a completion toast, and any
                // other state ends with a toast naming it. The loop has no timeout and otherwise
                // ends only when uiScope is cancelled.
                when (current.state) {
                    ACTION_SUCCESS -> {
                        ToastUtil.shortShow(requireContext(), "指令执行完成")
                        return@launch
                    }
                    ACTION_IDLE, ACTION_RUNNING -> Unit
                    else -> {
                        ToastUtil.shortShow(requireContext(), "指令执行失败：${current.state}")
                        return@launch
                    }
                }
            }
        }
    }

    /**
     * Source precedence is the live Connected installation, then the argument JSON, then defaults;
     * a config that fails to parse becomes defaults. Cabinet types come from the runtime snapshot,
     * else the parsed config, else type 11.
     */
    private fun resolveConfig(): EasyTouchEnvironmentConfig {
        val runtimeEnvironment = (controller.state.value as? BoardState.Connected)?.installation?.environment
        val cached = runtimeEnvironment ?: arguments?.getString(ARG_ENVIRONMENT)?.let { gson.fromJson(it, JsonObject::class.java) }
        val parsed = runCatching { gson.fromJson(cached, EasyTouchEnvironmentConfig::class.java) }.getOrNull()
        val raw = parsed?.sanitized() ?: EasyTouchEnvironmentConfig()
        // Stored settings are kept by type. For example, parsed types [11, 6] with runtime [6, 7]
        // keep 6 as stored, give 7 a default Cabinet and drop 11.
        val existing = raw.cabinets.associateBy { it.cabinetType }
        val types = runtimeCabinetTypes().ifEmpty { raw.cabinets.map { it.cabinetType } }.ifEmpty { listOf(11) }
        // A previous selection survives only if its type is still present; otherwise the first
        // type is selected.
        selectedCabinetType = selectedCabinetType?.takeIf { it in types } ?: types.firstOrNull()
        return EasyTouchEnvironmentConfig(types.map { existing[it] ?: EasyTouchEnvironmentConfig.Cabinet(it) }).sanitized()
    }
    private fun normalColors() = intArrayOf(resources.getColor(R.color.white), resources.getColor(R.color.white_hint))
    private fun selectedColors() = intArrayOf(resources.getColor(R.color.app_yellow), resources.getColor(R.color.app_yellow_light))

    /**
     * Rebuilds every view from config, so callers must fold row edits into config through
     * readConfig first. Each type button does that before changing the selection, so switching
     * cabinets keeps what was typed.
     */
    private fun bindConfig() {
        rows.clear()
        binding.environmentContainer.removeAllViews()
        binding.cabinetTypeContainer.removeAllViews()
        val cabinets = config.sanitized().cabinets
        val cabinetTypes = cabinets.map { it.cabinetType }
        val selectedType = selectedCabinetType?.takeIf { it in cabinetTypes } ?: cabinetTypes.firstOrNull()
        selectedCabinetType = selectedType
        // With no cabinet types the button panel hides and the empty view shows.
        binding.cabinetTypePanel.visibility = if (cabinetTypes.isEmpty()) View.GONE else View.VISIBLE
        binding.emptyView.visibility = if (cabinetTypes.isEmpty()) View.VISIBLE else View.GONE
        cabinetTypes.forEach { cabinetType ->
            val button = layoutInflater.inflate(R.layout.item_easytouch_cabinet_type, binding.cabinetTypeContainer, false) as EffectColorButton
            button.text = cabinetLabel(cabinetType)
            button.setBgColor(if (selectedType != null && cabinetType == selectedType) selectedColors() else normalColors())
            button.setOnClickListener {
                config = readConfig()
                selectedCabinetType = cabinetType
                bindConfig()
            }
            binding.cabinetTypeContainer.addView(button)
        }
        // Without a cabinet matching the selected type, no editable row is added.
        val cabinet = cabinets.firstOrNull { it.cabinetType == selectedType } ?: return
        val view = layoutInflater.inflate(R.layout.item_easytouch_environment, binding.environmentContainer, false)
        val row = Row(
            view,
            view.findViewById(R.id.mTvEasyTouchCabinetType),
            view.findViewById(R.id.mTvEasyTouchActualTemp),
            view.findViewById(R.id.mTvEasyTouchLeftMode),
            view.findViewById(R.id.mTvEasyTouchRightMode),
            view.findViewById(R.id.mEtEasyTouchCoolingTarget),
            view.findViewById(R.id.mEtEasyTouchHeatingTarget),
            view.findViewById(R.id.mTvEasyTouchLightMode),
            view.findViewById(R.id.mEtEasyTouchLightStart),
            view.findViewById(R.id.mEtEasyTouchLightEnd),
            view.findViewById(R.id.mIvEasyTouchEnergyEnabled),
            view.findViewById(R.id.mEtEasyTouchEnergyStart),
            view.findViewById(R.id.mEtEasyTouchEnergyEnd),
            cabinet
        )
        bindRow(row)
        // Each tap cycles the mode 0→1→2→0 via modulo 3; e.g. leftMode 2 becomes (2+1)%3 = 0.
        // updateCabinet then reads edits and re-renders.
        row.leftMode.setOnClickListener { updateCabinet(cabinet.cabinetType) { it.copy(leftMode = (it.leftMode + 1) % 3) } }
        row.rightMode.setOnClickListener { updateCabinet(cabinet.cabinetType) { it.copy(rightMode = (it.rightMode + 1) % 3) } }
        row.lightMode.setOnClickListener { updateCabinet(cabinet.cabinetType) { it.copy(lightMode = (it.lightMode + 1) % 3) } }
        // Toggles energy saving for this cabinet only, going through updateCabinet like the mode
        // taps.
        row.energyEnabled.setOnClickListener { updateCabinet(cabinet.cabinetType) { it.copy(energyEnabled = !it.energyEnabled) } }
        rows.add(row)
        binding.environmentContainer.addView(view)
    }
    /**
     * Writes one cabinet into its views; readConfig later parses these same texts back, so the
     * text mappings here must stay in step with lightMode and compartmentMode.
     */
    private fun bindRow(row: Row) {
        val cabinet = row.cabinet
        row.cabinetType.text = cabinetLabel(cabinet.cabinetType)
        bindTelemetry(row)
        row.leftMode.text = compartmentModeText(cabinet.leftMode)
        row.rightMode.text = compartmentModeText(cabinet.rightMode)
        row.coolingTarget.setText(cabinet.coolingTarget.toString())
        row.heatingTarget.setText(cabinet.heatingTarget.toString())
        // lightMode reverses this mapping, and any unrecognised text reads back as 1.
        row.lightMode.text = when (cabinet.lightMode) { 0 -> "自动"; 2 -> "常亮"; else -> "常闭" }
        row.lightStart.setText(clock(cabinet.lightStartMinute))
        row.lightEnd.setText(clock(cabinet.lightEndMinute))
        row.energyEnabled.setImageResource(if (cabinet.energyEnabled) R.mipmap.ic_true else R.mipmap.ic_circle)
        // The image cannot be read back, so the boolean is kept in the tag and readConfig treats
        // only tag == true as enabled.
        row.energyEnabled.tag = cabinet.energyEnabled
        row.energyStart.setText(clock(cabinet.energyStartMinute))
        row.energyEnd.setText(clock(cabinet.energyEndMinute))
    }

    /**
     * Parses telemetry into the map; items without cabinetType are skipped, and a missing
     * temperature counts as 0. If the runtime types differ from the draft's types, the list
     * comparison also counts differences in order.
     */
    internal fun refreshRuntimeSnapshot() {
        val snapshot = controller.environmentSnapshot() ?: return
        telemetry = snapshot.getAsJsonArray("telemetry")?.mapNotNull { item ->
            item.takeIf { it.isJsonObject }?.asJsonObject?.let {
                it.get("cabinetType")?.let { type ->
                    type.asInt to ((it.get("leftActualTemp")?.asInt ?: 0) to (it.get("rightActualTemp")?.asInt ?: 0))
                }
            }
        }?.toMap().orEmpty()
        val runtimeTypes = runtimeCabinetTypes()
        // The draft is rebuilt around the runtime types, keeping stored and shown values by type,
        // and re-rendered; otherwise only the temperature texts are updated.
        if (runtimeTypes.isNotEmpty() && runtimeTypes != config.cabinets.map { it.cabinetType }) {
            // With no rows there are no edits to read, so config is used directly.
            val existing = (if (rows.isEmpty()) config else readConfig()).cabinets.associateBy { it.cabinetType }
            config = EasyTouchEnvironmentConfig(runtimeTypes.map { existing[it] ?: EasyTouchEnvironmentConfig.Cabinet(it) }).sanitized()
            bindConfig()
            return
        }
        rows.forEach { bindTelemetry(it) }
    }

    /**
     * Entries that fail asInt are dropped; a missing snapshot or array yields an empty list.
     */
    private fun runtimeCabinetTypes() = controller.environmentSnapshot()?.getAsJsonArray("cabinetTypes")?.mapNotNull { value ->
        runCatching { value.asInt }.getOrNull()
    }.orEmpty()

    private fun bindTelemetry(row: Row) {
        val currentTelemetry = telemetry[row.cabinet.cabinetType]
        // A cabinet with no telemetry entry shows blank text.
        row.actualTemp.text = if (currentTelemetry == null) "" else  "左 ${currentTelemetry.first}℃ / 右 ${currentTelemetry.second}℃"
    }

    /**
     * Applies the transform to the cabinet of the given type on top of the current row edits, then
     * re-renders; other cabinets are left as read.
     */
    private fun updateCabinet(type: Int, transform: (EasyTouchEnvironmentConfig.Cabinet) -> EasyTouchEnvironmentConfig.Cabinet) {
        val source = readConfig()
        val cabinets = readConfig().cabinets.map { if (it.cabinetType == type) transform(it).sanitized() else it }
        config = source.copy(cabinets).sanitized()
        bindConfig()
    }

    // Reads the values currently shown in the rows back into the config.
    private fun readConfig(): EasyTouchEnvironmentConfig {
        // Cabinets without a row keep their stored values; each field whose text cannot be parsed
        // falls back to its stored value.
        val rowsByType = rows.associateBy { it.cabinet.cabinetType }
        val updated = config.sanitized().cabinets.map { cabinet ->
            val row = rowsByType[cabinet.cabinetType] ?: return@map cabinet
            cabinet.copy(
                lightMode = lightMode(row.lightMode.text.toString()),
                lightStartMinute = minuteValue(row.lightStart, cabinet.lightStartMinute),
                lightEndMinute = minuteValue(row.lightEnd, cabinet.lightEndMinute),
                leftMode = compartmentMode(row.leftMode.text.toString()),
                rightMode = compartmentMode(row.rightMode.text.toString()),
                energyEnabled = row.energyEnabled.tag == true,
                energyStartMinute = minuteValue(row.energyStart, cabinet.energyStartMinute),
                energyEndMinute = minuteValue(row.energyEnd, cabinet.energyEndMinute),
                coolingTarget = intValue(row.coolingTarget, cabinet.coolingTarget),
                heatingTarget = intValue(row.heatingTarget, cabinet.heatingTarget)
            ).sanitized()
        }
        return EasyTouchEnvironmentConfig(updated).sanitized()
    }

    private fun lightMode(value: String) = if (value == "自动") 0 else if (value == "常亮") 2 else 1
    /**
     * Types 11, 6–9 and 1–4 get dedicated labels; any other type shows its number with a generic
     * prefix.
     */
    private fun cabinetLabel(type: Int) = when {
        type == 11 -> "11饮料机"
        type in 6..9 -> "${type}食品机"
        type in 1..4 -> "${type}格子柜"
        else -> "柜型 $type"
    }
    /**
     * Unrecognised text maps to 2, matching compartmentModeText's else branch.
     */
    private fun compartmentMode(value: String) = when (value) {
        "制冷" -> 0
        "制热" -> 1
        else -> 2
    }
    private fun compartmentModeText(value: Int) = when (value) {
        0 -> "制冷"
        1 -> "制热"
        else -> "常温"
    }
    /**
     * Blank or non-numeric text keeps the fallback, and surrounding spaces are trimmed.
     */
    private fun intValue(view: EditText, fallback: Int) = view.text?.toString()?.trim()?.toIntOrNull() ?: fallback
    /**
     * Expects "H:M". "8:30" gives 510, "25:70" clamps to 23*60+59 = 1439, and "0830" or "8:3x"
     * returns the fallback.
     */
    private fun minuteValue(view: EditText, fallback: Int): Int {
        val parts = (view.text?.toString()?.trim() ?: "").split(":")
        if (parts.size != 2) return fallback
        val hour = parts[0].toIntOrNull() ?: return fallback
        val minute = parts[1].toIntOrNull() ?: return fallback
        return hour.coerceIn(0, 23) * 60 + minute.coerceIn(0, 59)
    }
    /**
     * Inverse of minuteValue for in-range values, e.g. 510 gives "08:30".
     */
    private fun clock(value: Int) = "%02d:%02d".format(value / 60, value % 60)
    /**
     * SupervisorJob keeps one failed child from cancelling the others; the Main dispatcher lets
     * collectors and polls touch views directly.
     */
    private fun newUiScope() = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Views of one inflated cabinet item plus the cabinet it was bound from; readConfig keys rows
     * by that cabinet's type.
     */
    data class Row(
        val container: View,
        val cabinetType: TextView,
        val actualTemp: TextView,
        val leftMode: TextView,
        val rightMode: TextView,
        val coolingTarget: EditText,
        val heatingTarget: EditText,
        val lightMode: TextView,
        val lightStart: EditText,
        val lightEnd: EditText,
        val energyEnabled: ImageView,
        val energyStart: EditText,
        val energyEnd: EditText,
        val cabinet: EasyTouchEnvironmentConfig.Cabinet
    )
}
