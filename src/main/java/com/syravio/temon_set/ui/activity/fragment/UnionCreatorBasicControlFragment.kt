/*
 * Shows a control panel for one or two board groups of a connected "union_creator" main board, and
 * lets the user query a group's version or roll back a channel. The group count comes from the
 * installation's secondary port setting or from the launch argument that create() stores. Group
 * selection drives everything. It sets the default channel, the button colours, and which entry of
 * the controller's environment snapshot refreshTelemetry() shows. Board events and a 500 ms poll
 * both re-render the status texts. Each view lifetime runs in its own scope that onDestroyView()
 * cancels.
 */
package com.syravio.temon_set.ui.activity.fragment

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import com.google.gson.JsonObject
import com.syravio.temon_base.base.SimpleFragment
import com.syravio.temon_base.helper.util.ToastUtil
import com.syravio.temon_base.widget.VioDialog
import com.syravio.temon_mainboard.MainBoardController
import com.syravio.temon_mainboard.api.BoardEvent
import com.syravio.temon_mainboard.api.MainBoardInstallation
import com.syravio.temon_mainboard.api.MainBoardState
import com.syravio.temon_mainboard.core.BoardCommandResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.core.context.GlobalContext
import com.syravio.temon_set.databinding.UnionCreatorBasicControlBinding

class UnionCreatorBasicControlFragment : SimpleFragment<UnionCreatorBasicControlBinding>(), EnvironmentControlEditor {

    private val controller by lazy {
        GlobalContext.get().get<MainBoardController>()
    }
    /**
     * Always kept within 1..groupCount, so only 1 or 2.
     */
    private var selectedGroup = 1
    private var groupCount = 1
    private var uiScope: CoroutineScope = newScope()

    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): UnionCreatorBasicControlBinding {
        return UnionCreatorBasicControlBinding.inflate(inflater, container, false)
    }

    override fun initEventAndData() {
        // A cancelled scope cannot launch again, so each new view gets a fresh scope before the
        // collectors start.
        uiScope.cancel()
        uiScope = newScope()
        val installation = currentInstallation()
        // Two groups if either the live installation has a non-blank secondaryPort or the launch
        // argument says so. With no matching connected installation, only the argument counts.
        groupCount = if (installation?.settings?.hasConfiguredPort("secondaryPort") == true || arguments?.getBoolean(ARG_HAS_GROUP_2) == true) 2 else 1
        // Keeps a selection from an earlier view valid, e.g. group 2 falls back to 1 when only one
        // group is present now.
        selectedGroup = selectedGroup.coerceIn(1, groupCount)
        bindSelectors()
        bindActions()
        refreshTelemetry()
        uiScope.launch {
            controller.events.collect {
                if (it is BoardEvent.FrameReceived || it is BoardEvent.VersionReceived) {
                    refreshTelemetry()
                }
            }
        }
        // Polling keeps the "seconds since update" age moving even when no board events arrive.
        uiScope.launch {
            while (true) {
                delay(500L)
                refreshTelemetry()
            }
        }
    }

    override fun onDestroyView() {
        uiScope.cancel()
        super.onDestroyView()
    }

    /**
     * There is no draft to save, so this returns a default result, and resetDraft has nothing to
     * clear.
     */
    override suspend fun save(): EnvironmentSaveResult {
        return EnvironmentSaveResult()
    }

    override fun resetDraft() = Unit

    private fun bindSelectors() {
        binding.group2Button.isVisible = groupCount == 2
        binding.group1Button.setOnClickListener { selectGroup(1) }
        binding.group2Button.setOnClickListener { selectGroup(2) }
        binding.channelInput.setText(if (selectedGroup == 1) "1" else "101")
        updateSelectorColors()
    }

    private fun selectGroup(group: Int) {
        // Ignores groups out of range and clicks on the group already selected, so there is no
        // needless reset or refresh.
        if (group !in 1..groupCount || group == selectedGroup) return
        selectedGroup = group
        // Resets the channel field to the first channel of the group's range: 1 for group 1, 101
        // for group 2.
        binding.channelInput.setText(if (selectedGroup == 1) "1" else "101")
        updateSelectorColors()
        refreshTelemetry()
    }

    private fun bindActions() {
        binding.readVersionButton.setOnClickListener {
            val result = controller.executeAction(JsonObject().apply {
                addProperty("action", "READ_VERSION")
                addProperty("boardIndex", selectedGroup)
            })
            ToastUtil.shortShow(requireContext(), commandMessage(result, "版本查询已发送"))
        }
        binding.rollbackButton.setOnClickListener {
            // Blank or non-numeric input gives null and is rejected below along with out-of-range
            // values, e.g. "150" while group 1 is selected.
            val channel = binding.channelInput.text?.toString()?.trim()?.toIntOrNull()
            val range = if (selectedGroup == 1) 1..100 else 101..200
            if (channel == null || channel !in range) {
                ToastUtil.shortShow(requireContext(), "板组$selectedGroup 货道号必须为${range.first}-${range.last}")
                return@setOnClickListener
            }
            // Rollback moves hardware, so it runs only after the user confirms this dialog.
            VioDialog.Builder()
                .setTitle("确认货道回滚")
                .setMessage("即将驱动${channel}号货道反向回退，请确认机构附近无人操作。")
                .setPositiveButton("确定") { _, _ -> executeRollback(channel) }
                .setNegativeButton("取消", null)
                .show(parentFragmentManager)
        }
    }

    private fun updateSelectorColors() {
        fun colors(selected: Boolean) = if (selected) intArrayOf(resources.getColor(com.syravio.temon_set.R.color.app_yellow), resources.getColor(com.syravio.temon_set.R.color.app_yellow_light)) else intArrayOf(resources.getColor(com.syravio.temon_set.R.color.app_blue), resources.getColor(com.syravio.temon_set.R.color.app_blue_light))
        binding.group1Button.setBgColor(colors(selectedGroup == 1))
        binding.group2Button.setBgColor(colors(selectedGroup == 2))
    }

    private fun executeRollback(channel: Int) {
        // Unlike the version query, the payload carries no boardIndex; the group shows only
        // through the channel number, checked against that group's range.
        val result = controller.executeAction(JsonObject().apply {
            addProperty("action", "ROLLBACK")
            addProperty("channel", channel)
        })
        ToastUtil.shortShow(requireContext(), commandMessage(result, "回滚指令已发送"))
    }

    private fun refreshTelemetry() {
        // Events or the poll can fire after the view is gone, so this returns early when the
        // fragment is detached or the binding cannot be read.
        if (!isAdded || bindingUnavailable()) return
        val snapshot = controller.environmentSnapshot()
        val groups = snapshot?.getAsJsonArray("groups")
        // Entries that are not JSON objects are dropped, and the first object whose boardIndex
        // matches the selected group is used. If none matches, every field below shows its
        // placeholder.
        val group = groups?.mapNotNull { runCatching { it.asJsonObject }.getOrNull() }
            ?.firstOrNull { it.get("boardIndex")?.asInt == selectedGroup }
        val online = group?.get("online")?.asBoolean == true
        val updatedAt = group?.get("lastUpdateMillis")?.asLong ?: 0L
        // Clamped at zero so a timestamp ahead of the device clock cannot give a negative age. For
        // example, 2,500 ms ago shows as 2 seconds.
        val ageSeconds = (System.currentTimeMillis() - updatedAt).coerceAtLeast(0L) / 1000L
        binding.commStatusText.text = when {
            online -> "通信：在线 · ${ageSeconds}秒前更新"
            // A missing or zero timestamp means no status has arrived yet, as opposed to a group
            // that went offline.
            updatedAt <= 0L -> "通信：等待状态"
            else -> "通信：离线 · ${ageSeconds}秒未更新"
        }
        val temperature = group?.get("temperature")?.asInt
        val doorClosed = group?.get("doorClosed")?.let { it.asBoolean }
        val gate = group?.get("gate")?.asString
        binding.temperatureText.text = buildString {
            append("温度：")
            append(temperature?.let { "$it℃" } ?: "--")
            append("  门：")
            append(doorClosed?.let { if (it) "已关" else "已开" } ?: "--")
            append("  闸门：")
            append(when (gate) {
                "OPEN" -> "已开"
                "CLOSED" -> "已关"
                "MOVING" -> "中间态"
                else -> "--"
            })
        }
        binding.deviceStateText.text = "设备状态：${group?.get("stateText")?.asString ?: "--"}"
        binding.versionText.text = "版本：${group?.get("version")?.asString ?: "--"}"
        val operation = group?.getAsJsonObject("lastOperation")
        binding.lastOperationText.text = buildString {
            append("最近操作：")
            val action = operation?.get("action")?.asString
            val actionLabel = when (action) {
                "ROLLBACK" -> "货道回滚"
                "READ_VERSION" -> "版本查询"
                else -> null
            }
            // Unknown or missing actions show only the placeholder, with no channel or result
            // suffix.
            if (actionLabel == null) {
                append("--")
                return@buildString
            }
            append(actionLabel)
            operation?.get("channel")?.let { append("（货道${it.asInt}）") }
            append(" · ")
            // A missing success flag is shown as a failure.
            append(if (operation?.get("success")?.asBoolean == true) "已发送" else "失败")
        }
        binding.runStatusText.text = "板组${selectedGroup}运行状态"
    }

    private fun currentInstallation(): MainBoardInstallation? =
        (controller.state.value as? MainBoardState.Connected)?.installation?.takeIf {
            it.driverId == "union_creator"
        }

    /**
     * SupervisorJob keeps one failing collector from cancelling the other. The Main dispatcher is
     * needed because both loops write to views.
     */
    private fun newScope(): CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Reading the binding throws once the view is destroyed, and this turns that into true.
     */
    private fun bindingUnavailable(): Boolean = runCatching { binding.root }.isFailure

    private fun commandMessage(result: BoardCommandResult, success: String): String =
        if (result == BoardCommandResult.SENT) success else "指令执行失败：$result"

    companion object {
        private const val ARG_HAS_GROUP_2 = "hasGroup2"

        /**
         * Captures the group-2 flag at creation, so the second group can show even when no
         * matching installation is connected at view time.
         */
        fun create(installation: MainBoardInstallation?): UnionCreatorBasicControlFragment {
            return UnionCreatorBasicControlFragment().apply {
                arguments = bundleOf(
                    ARG_HAS_GROUP_2 to (installation?.settings?.hasConfiguredPort("secondaryPort") == true)
                )
            }
        }
    }
}

internal fun JsonObject.hasConfiguredPort(key: String): Boolean = runCatching {
    val value = get(key)
    // True only for a string primitive that is not blank after trimming. Numbers, JSON null,
    // objects, missing keys and thrown exceptions all give false.
    value != null && value.isJsonPrimitive && value.asJsonPrimitive.isString && value.asString.trim().isNotEmpty()
}.getOrDefault(false)
