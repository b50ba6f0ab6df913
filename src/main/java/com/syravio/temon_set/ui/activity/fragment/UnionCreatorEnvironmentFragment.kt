/*
 * Edits the environment settings of a union_creator mainboard (compressor, inner and outer light,
 * door heat) and shows live telemetry for one of up to two board groups. `initEventAndData` loads
 * a single config from the connected installation or the fragment arguments and binds it into the
 * form. `payload` and `save` read the form back through `saveForm`. `save` checks the raw field
 * text first and the config's own validity second. A view-bound coroutine scope refreshes
 * telemetry on board events and every 500 ms. The version-query and rollback buttons send commands
 * through the shared controller using the selected group.
 */
package com.syravio.temon_set.ui.activity.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.syravio.temon_base.base.SimpleFragment
import com.syravio.temon_base.helper.util.ToastUtil
import com.syravio.temon_base.widget.VioDialog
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
import com.syravio.temon_mainboard.api.MainBoardInstallation
import unnamed.EnvironmentConfig
import unnamed.FragmentUnionCreatorEnvironmentBinding
import com.syravio.temon_mainboard.MainBoardController
import com.syravio.temon_mainboard.core.BoardCommandResult

class UnionCreatorEnvironmentFragment : SimpleFragment<FragmentUnionCreatorEnvironmentBinding>(), EnvironmentControlEditor {
    /**
     * Resolved lazily from the Koin root scope, so nothing is looked up until the first access.
     */
    private val controller by lazy { GlobalContext.get().scopeRegistry.rootScope.get<MainBoardController>() }
    private val gson = Gson()
    /**
     * One draft shared by both groups; switching groups never reloads it, and edits replace it
     * whole through copy.
     */
    private var config = EnvironmentConfig.createDefault()
    /**
     * 1-based group index, kept within 1..groupCount.
     */
    private var selectedGroup = 1
    private var groupCount = 1
    private var uiScope = newScope()

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?) = FragmentUnionCreatorEnvironmentBinding.inflate(inflater, container, false)
    override fun initEventAndData() {
        // Cancels the previous scope before creating a new one. Without this, every re-init would
        // stack another event collector and polling loop on top of the old ones.
        uiScope.cancel(); uiScope = newScope()
        val installation = currentInstallation()
        val settings = installation?.settings
        // A second group exists when the live installation has a non-blank secondaryPort string,
        // or when the argument set by create says so.
        val hasSecondary = settings?.hasConfiguredPort("secondaryPort") == true || arguments?.getBoolean(ARG_HAS_GROUP_2) == true
        groupCount = if (hasSecondary) 2 else 1
        config = loadConfig()
        // Shrinks a stale choice: if group 2 was selected but only one group now exists, it
        // becomes 1.
        selectedGroup = selectedGroup.coerceIn(1, groupCount)
        bindSelectors(); bindForm(); bindActions(); refreshTelemetry()
        // Board frames and version replies trigger an immediate redraw.
        uiScope.launch { controller.events.collect { if (it is BoardEvent.FrameReceived || it is BoardEvent.VersionReceived) refreshTelemetry() } }
        // The polling loop keeps the "seconds ago" counter advancing even when no frames arrive.
        uiScope.launch { while (true) { delay(500); refreshTelemetry() } }
    }
    /**
     * Naming the interface selects its default implementation of onSerialData.
     */
    override fun onSerialData(recordId: String?, text: String) = super<EnvironmentControlEditor>.onSerialData(recordId, text)
    override fun onDestroyView() { uiScope.cancel(); super.onDestroyView() }
    /**
     * Field errors return before payload() runs, so invalid text is never copied into config. Only
     * after saveForm has copied the form is config.isValid checked.
     */
    override suspend fun save(): EnvironmentSaveResult {
        val inputErrors = selectedGroupInputErrors()
        if (inputErrors.isNotEmpty()) return EnvironmentSaveResult(inputErrors, false)
        val json = payload()
        val errors = configErrors(config)
        return if (errors.isEmpty()) EnvironmentSaveResult(payload = json) else EnvironmentSaveResult(errors, false)
    }
    /**
     * Calling this mutates config from the current form text, so it needs a live binding.
     */
    override fun payload(): JsonObject { saveForm(); return gson.toJsonTree(config).asJsonObject }
    /**
     * Only the config is reset; selectedGroup stays as it is, and bindForm resets the rollback
     * channel to that group's first channel.
     */
    override fun resetDraft() { config = EnvironmentConfig.createDefault(); bindForm() }

    private fun newScope() = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Accessing the binding throws once the view has been destroyed.
    private fun _bindingUnavailable(): Boolean = runCatching { binding.root }.isFailure

    private fun bindSelectors() {
        // With one group, the second selector is hidden so it cannot be tapped.
        binding.mBtnUnionGroup2.visibility = if (groupCount == 2) View.VISIBLE else View.GONE
        binding.mBtnUnionGroup1.setOnClickListener { selectGroup(1) }
        binding.mBtnUnionGroup2.setOnClickListener { selectGroup(2) }
        updateSelectorColors()
    }

    private fun bindForm() {
        binding.mSwitchUnionCompressor.isChecked = config.compressorSwitch; binding.mSwitchUnionLight.isChecked = config.outLightSwitch
        binding.mEtUnionCompressorHighStart.setText(config.compressorHighPerformanceStart); binding.mEtUnionCompressorHighStop.setText(config.compressorHighPerformanceStop)
        binding.mEtUnionCompressorHighMax.setText(config.compressorHighPerformanceTMax.toString()); binding.mEtUnionCompressorHighMin.setText(config.compressorHighPerformanceTMin.toString())
        binding.mEtUnionCompressorLowMax.setText(config.compressorLowPerformanceTMax.toString()); binding.mEtUnionCompressorLowMin.setText(config.compressorLowPerformanceTMin.toString())
        binding.mEtUnionLightHighStart.setText(config.inLightHighPerformanceStart); binding.mEtUnionLightHighStop.setText(config.inLightHighPerformanceStop)
        binding.mEtUnionLightHighLevel.setText(config.inLightHighPerformanceLampLight.toString()); binding.mEtUnionLightLowLevel.setText(config.inLightLowPerformanceLampLight.toString())
        // 1 and 101 are the first channels of the group 1 and group 2 ranges enforced by the
        // rollback button.
        binding.mEtUnionDoorHeat.setText(config.warmDoorValue); binding.mEtUnionRollbackChannel.setText(if (selectedGroup == 1) "1" else "101"); updateSelectorColors()
    }

    /**
     * Every field is stored as trimmed text. No numeric parsing happens here; parsing is done by
     * selectedGroupInputErrors.
     */
    private fun saveForm() {
        val compressor = binding.mSwitchUnionCompressor.isChecked; val light = binding.mSwitchUnionLight.isChecked
        config = config.copy(
            compressorHighPerformanceStart = binding.mEtUnionCompressorHighStart.text.toString().trim(),
            compressorHighPerformanceStop = binding.mEtUnionCompressorHighStop.text.toString().trim(),
            compressorHighPerformanceTMax = binding.mEtUnionCompressorHighMax.text.toString().trim(),
            compressorHighPerformanceTMin = binding.mEtUnionCompressorHighMin.text.toString().trim(),
            compressorLowPerformanceTMax = binding.mEtUnionCompressorLowMax.text.toString().trim(),
            compressorLowPerformanceTMin = binding.mEtUnionCompressorLowMin.text.toString().trim(),
            compressorSwitch = compressor,
            inLightHighPerformanceStart = binding.mEtUnionLightHighStart.text.toString().trim(),
            inLightHighPerformanceStop = binding.mEtUnionLightHighStop.text.toString().trim(),
            inLightHighPerformanceLampLight = binding.mEtUnionLightHighLevel.text.toString().trim(),
            inLightLowPerformanceLampLight = binding.mEtUnionLightLowLevel.text.toString().trim(),
            outLightSwitch = light,
            warmDoorValue = binding.mEtUnionDoorHeat.text.toString().trim()
        )
    }

    private fun bindActions() {
        // The version query targets the selected group through boardIndex.
        binding.mBtnUnionVersion.setOnClickListener { val status = controller.executeAction(JsonObject().apply { addProperty("action", "READ_VERSION"); addProperty("boardIndex", selectedGroup) }); ToastUtil.shortShow(requireContext(), commandMessage(status, "版本查询已发送")) }
        binding.mBtnUnionRollback.setOnClickListener {
            // A blank or non-integer entry becomes null, and null is never in the range. For
            // example, group 2 with input 50 shows the 101-200 message.
            val value = binding.mEtUnionRollbackChannel.text?.toString()?.trim()?.toIntOrNull()
            val range = if (selectedGroup == 1) IntRange(1, 100) else IntRange(101, 200)
            if (value !in range) {
                ToastUtil.shortShow(requireContext(), "板组${selectedGroup} 货道号必须为${range.first}-${range.last}")
            } else {
                VioDialog.Builder()
                    .setTitle("确认货道回滚")
                    .setMessage("即将驱动${value}号货道反向回退，请确认机构附近无人操作。")
                    .setPositiveButton("确定") { _, _ -> executeRollback(value!!) }
                    .setNegativeButton("取消", null)
                    .show(parentFragmentManager)
            }
        }
    }
    private fun executeRollback(channel: Int) {
        // Only the channel number is sent. By the range check, channels 1-100 and 101-200 belong
        // to groups 1 and 2.
        val status = controller.executeAction(JsonObject().apply { addProperty("action", "ROLLBACK"); addProperty("channel", channel) })
        ToastUtil.shortShow(requireContext(), commandMessage(status, "回滚指令已发送"))
    }
    /**
     * Any result other than SENT is shown as a failure, including the result's name.
     */
    private fun commandMessage(result: BoardCommandResult, success: String): String = if (result != BoardCommandResult.SENT) "指令执行失败：$result" else success
    private fun refreshTelemetry() {
        // The polling loop and the event collector can still fire after the fragment is detached
        // or its view is gone. This guard stops them before any binding access.
        if (!isAdded || _bindingUnavailable()) return
        // Entries that are not JSON objects are dropped, and the group whose boardIndex matches
        // selectedGroup is picked. A missing snapshot or group leaves every field as "--".
        val group = controller.environmentSnapshot()?.getAsJsonArray("groups")?.mapNotNull { runCatching { it.asJsonObject }.getOrNull() }?.firstOrNull { it["boardIndex"]?.asInt == selectedGroup }
        val online = group?.get("online")?.asBoolean == true; val updated = group?.get("lastUpdateMillis")?.asLong ?: 0L
        // Age in whole seconds. An update 12,500 ms ago gives 12, and a timestamp ahead of the
        // clock gives 0 rather than a negative number.
        val seconds = ((System.currentTimeMillis() - updated).coerceAtLeast(0) / 1000L)
        // There are three states. Online shows the age. Offline with no timestamp (0) means no
        // status has arrived yet. Otherwise it shows how long since the last update.
        binding.mTvUnionOnline.text = if (online) "通信：在线 · ${seconds}秒前更新" else if (updated <= 0) "通信：等待状态" else "通信：离线 · ${seconds}秒未更新"
        // A missing doorClosed value or an unknown gate value is shown as "--".
        val temperature = group?.get("temperature")?.asInt; val door = group?.get("doorClosed")?.let { if (it.asBoolean) "已关" else "已开" } ?: "--"; val gate = when (group?.get("gate")?.asString) { "OPEN" -> "已开"; "CLOSED" -> "已关"; "MOVING" -> "中间态"; else -> "--" }
        binding.mTvUnionTelemetry.text = "温度：${temperature?.let { "$it℃" } ?: "--"}  门：$door  闸门：$gate"
        binding.mTvUnionState.text = "设备状态：${group?.get("stateText")?.asString ?: "--"}"
        binding.mTvUnionVersion.text = "版本：${group?.get("version")?.asString ?: "--"}"
        val last = group?.getAsJsonObject("lastOperation")
        val operation = when (last?.get("action")?.asString) { "ROLLBACK" -> "货道回滚"; "READ_VERSION" -> "版本查询"; else -> null }
        // Only ROLLBACK and READ_VERSION are described. The channel suffix appears only when the
        // operation carries a channel, and any success value other than true reads as failed.
        binding.mTvUnionOperation.text = operation?.let { "最近操作：$it${last?.get("channel")?.let { ch -> "（货道${ch.asInt}）" }.orEmpty()} · ${if (last?.get("success")?.asBoolean == true) "已发送" else "失败"}" } ?: "最近操作：--"
        binding.mTvUnionStatusTitle.text = "板组${selectedGroup}运行状态"
    }

    /**
     * Out-of-range or unchanged selections are ignored. A real switch resets the rollback channel
     * to the new group's first channel and redraws at once.
     */
    private fun selectGroup(group: Int) { if (group !in 1..groupCount || group == selectedGroup) return; selectedGroup = group; binding.mEtUnionRollbackChannel.setText(if (selectedGroup == 1) "1" else "101"); updateSelectorColors(); refreshTelemetry() }
    private fun updateSelectorColors() {
        // Each button receives a pair of colors: the yellow pair marks the selected group and the
        // blue pair the other.
        val selected = intArrayOf(resources.getColor(R.color.app_yellow), resources.getColor(R.color.app_yellow_light))
        val normal = intArrayOf(resources.getColor(R.color.app_blue), resources.getColor(R.color.app_blue_light))
        binding.mBtnUnionGroup1.setBgColor(if (selectedGroup == 1) selected else normal)
        binding.mBtnUnionGroup2.setBgColor(if (selectedGroup == 2) selected else normal)
    }
    /**
     * Errors are collected in order: integer range checks first, then time format, then
     * upper-versus-lower limits. All of them are returned, not just the first.
     */
    private fun selectedGroupInputErrors(): List<String> {
        val baseErrors = listOf(
            Triple("高峰温度上限", binding.mEtUnionCompressorHighMax.text?.toString(), IntRange(-128, 127)),
            Triple("高峰温度下限", binding.mEtUnionCompressorHighMin.text?.toString(), IntRange(-128, 127)),
            Triple("低峰温度上限", binding.mEtUnionCompressorLowMax.text?.toString(), IntRange(-128, 127)),
            Triple("低峰温度下限", binding.mEtUnionCompressorLowMin.text?.toString(), IntRange(-128, 127)),
            Triple("高峰灯亮度", binding.mEtUnionLightHighLevel.text?.toString(), IntRange(0, 127)),
            Triple("低峰灯亮度", binding.mEtUnionLightLowLevel.text?.toString(), IntRange(0, 127)),
            Triple("门加热值", binding.mEtUnionDoorHeat.text?.toString(), IntRange(0, 127))
        ).mapNotNull { (name, raw, range) -> val value = raw?.trim()?.toIntOrNull(); when { value == null -> "$name 不能为空且必须为整数"; value !in range -> "$name 必须在${range.first}-${range.last}范围内"; else -> null } }.toMutableList()
        // Times must be HH-mm with hours 00-23. The equal start/stop check runs only when both
        // times are well-formed, so "08-00" to "08-00" is rejected but "8-00" reports only the
        // format error.
        listOf("压缩机高峰" to listOf(binding.mEtUnionCompressorHighStart, binding.mEtUnionCompressorHighStop), "内灯高峰" to listOf(binding.mEtUnionLightHighStart, binding.mEtUnionLightHighStop)).forEach { (name, fields) -> val times = fields.map { it.text?.toString()?.trim().orEmpty() }; val format = Regex("(?:[01][0-9]|2[0-3])-[0-5][0-9]"); val invalid = times.isNotEmpty() && times.any { !it.matches(format) }; when { invalid -> baseErrors += "${name}时间必须为HH-mm"; times[0] == times[1] -> baseErrors += "${name}开始和结束时间不能相同" } }
        // Runs only when both limits parsed. Upper must be strictly greater than lower, so 5 and 5
        // fails.
        listOf(Triple("高峰", binding.mEtUnionCompressorHighMax, binding.mEtUnionCompressorHighMin), Triple("低峰", binding.mEtUnionCompressorLowMax, binding.mEtUnionCompressorLowMin)).forEach { (name, max, min) -> val upper = max.text?.toString()?.trim()?.toIntOrNull(); val lower = min.text?.toString()?.trim()?.toIntOrNull(); if (upper != null && lower != null && upper <= lower) baseErrors += "${name}温度上限必须大于下限" }
        return baseErrors
    }
    /**
     * Returns null unless the board is Connected and its driver is union_creator. In that case the
     * arguments serve as the fallback source.
     */
    private fun currentInstallation(): MainBoardInstallation? = (controller.state.value as? BoardState.Connected)?.installation?.takeIf { it.driverId == "union_creator" }
    private fun loadConfig(): EnvironmentConfig {
        // The live installation's environment wins; the JSON string passed through create is used
        // only when there is none.
        val environment = currentInstallation()?.environment ?: arguments?.getString(ARG_ENVIRONMENT)?.let { runCatching { gson.fromJson(it, JsonObject::class.java) }.getOrNull() }
        // Unparsable or invalid JSON, or a missing environment, falls back to the default config.
        return runCatching { gson.fromJson(environment, EnvironmentConfig::class.java) }.getOrNull()?.takeIf { it.isValid } ?: EnvironmentConfig.createDefault()
    }
    private fun configErrors(config: EnvironmentConfig): List<String> = if (config.isValid) emptyList() else listOf("环境参数不合法")
    /**
     * True only for a string primitive that is non-blank after trimming. Anything else, including
     * an exception thrown while reading, counts as not configured.
     */
    private fun JsonObject.hasConfiguredPort(key: String): Boolean = runCatching { get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString?.trim()?.isNotEmpty() == true }.getOrDefault(false)
    /**
     * Captures the environment and the second-group flag in arguments, so the form can still be
     * built when no board is connected.
     */
    companion object { private const val ARG_ENVIRONMENT = "environment"; private const val ARG_HAS_GROUP_2 = "hasGroup2"; fun create(installation: MainBoardInstallation?) = UnionCreatorEnvironmentFragment().apply { arguments = Bundle().apply { installation?.environment?.let { putString(ARG_ENVIRONMENT, it.toString()) }; putBoolean(ARG_HAS_GROUP_2, installation?.settings?.hasConfiguredPort("secondaryPort") == true) } } }
}
