/*
 * Builds a column of main-board action buttons from the BASIC_CONTROL features of the driver in
 * use, and sends each action to MainBoardController as a JSON command. A click runs addAction's
 * handler, which opens a dialog (confirm, channel, switch or value) that ends in execute. execute
 * disables the button, retries while the board is busy, then puts a done or failed suffix on the
 * title. When the driver is "aucma", a status line is polled once a second and redrawn on each
 * received frame. statusScope and commandScope are rebuilt when the view is created and cancelled
 * in onDestroyView, and the EnvironmentControlEditor methods do nothing.
 */
package com.syravio.temon_set.ui.activity.fragment

import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.syravio.temon_base.helper.util.ToastUtil
import com.syravio.temon_base.widget.EffectColorButton
import com.syravio.temon_base.widget.VioDialog
import com.syravio.temon_mainboard.MainBoardController
import com.syravio.temon_mainboard.api.BoardEvent
import com.syravio.temon_mainboard.api.MainBoardInstallation
import com.syravio.temon_mainboard.api.MainBoardState
import com.syravio.temon_mainboard.core.BoardCapability
import com.syravio.temon_mainboard.core.BoardCommandResult
import com.syravio.temon_set.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.koin.core.context.GlobalContext

class BasicActionFragment : Fragment(), EnvironmentControlEditor {
    /**
     * Maps each action string to its button, so execute can find the button to disable and
     * relabel; execute does nothing for an action that has no entry here.
     */
    private val actionButtons = mutableMapOf<String, TextView>()
    /**
     * Keeps the bare title so each result replaces the previous suffix instead of stacking; a
     * second run of "校时" shows "校时（失败）", not "校时（完成）（失败）".
     */
    private val actionTitles = mutableMapOf<String, String>()
    /**
     * Prefilled values for the restore dialogs; the user can edit them before sending.
     */
    private val actionValues = mapOf(
        "RESTORE_PRICE" to 1,
        "RESTORE_INVENTORY" to 99
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Recreated on every view creation because onDestroyView cancels it, and a cancelled scope
        // can no longer launch coroutines.
        commandScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        val view = inflater.inflate(R.layout.fragment_basic_control, container, false)
        val layout = view.findViewById<LinearLayout>(R.id.mActionButtons)
        val controller = GlobalContext.get().scopeRegistry.rootScope.get<MainBoardController>()
        // The installation argument is JSON; malformed or absent JSON gives null here rather than
        // an exception.
        val installation = arguments?.getString(ARG_INSTALLATION)?.let {
            runCatching { Gson().fromJson(it, MainBoardInstallation::class.java) }.getOrNull()
        }
        // The live connection's driver takes precedence; the argument's driverId is used only when
        // the board is not Connected.
        val effectiveDriverId = (controller.state.value as? MainBoardState.Connected)
            ?.installation
            ?.driverId
            ?: installation?.driverId
        val definition = controller.definitions.firstOrNull { it.driverId == effectiveDriverId }
        // With no matching definition, features is empty and only the placeholder text below is
        // shown.
        val features = definition?.capabilitySpec(BoardCapability.BASIC_CONTROL)?.features.orEmpty()

        // For driver "s102" the door button is drawn in yellow and sent without waiting for a
        // result.
        if ("OPEN_MACHINE_DOOR" in features) {
            addAction(
                layout,
                "OPEN_MACHINE_DOOR",
                "打开机器门",
                highlight = effectiveDriverId == "s102",
                fireAndForget = effectiveDriverId == "s102",
            )
        }
        if ("RESTORE_PRICE" in features) addAction(layout, "RESTORE_PRICE", "价格恢复默认", actionValues.getValue("RESTORE_PRICE"))
        if ("RESTORE_INVENTORY" in features) addAction(layout, "RESTORE_INVENTORY", "库存恢复默认", actionValues.getValue("RESTORE_INVENTORY"))
        if ("SYNC_TIME" in features) addAction(layout, "SYNC_TIME", "校时")
        if ("RESUME_SALE" in features) addAction(layout, "RESUME_SALE", "恢复销售")
        if ("STOP_SALE" in features) addAction(layout, "STOP_SALE", "停止销售")
        if ("TEST_CHANNEL" in features) addAction(layout, "TEST_CHANNEL", "货道测试", channelAction = true)
        // CLEAR_FAULT asks for a channel number only on "aucma"; on other drivers it opens the
        // plain confirm dialog.
        if ("CLEAR_FAULT" in features) addAction(layout, "CLEAR_FAULT", "清除故障", channelAction = effectiveDriverId == "aucma")
        if ("RESTART_CONTROLLER" in features) addAction(layout, "RESTART_CONTROLLER", "重启主控")
        // These also pass defaultValue = 1, but the click handler tests switchAction first, so
        // they always open the on/off choice instead.
        if ("NEVER_OUT_OF_STOCK" in features) addAction(layout, "NEVER_OUT_OF_STOCK", "永不缺货", defaultValue = 1, switchAction = true)
        if ("RECEIVE_CASH_ALWAYS" in features) addAction(layout, "RECEIVE_CASH_ALWAYS", "一直收钞", defaultValue = 1, switchAction = true)
        if ("UPLOAD_CHANNEL_INFO" in features) addAction(layout, "UPLOAD_CHANNEL_INFO", "上传货道信息", defaultValue = 1, switchAction = true)
        if (features.isEmpty()) {
            val text = TextView(requireContext())
            text.text = "当前主板没有可执行的基础操作"
            text.setTextColor(text.resources.getColor(R.color.white_light))
            layout.addView(text)
        }
        if (effectiveDriverId == "aucma") {
            bindAucmaStatus(view.findViewById(R.id.mTvAucmaBasicStatus), controller)
        }
        return view
    }

    private var statusScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var commandScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Cancelling and replacing statusScope ensures a repeated bind does not leave a second poller
     * or collector running.
     */
    private fun bindAucmaStatus(text: TextView, controller: MainBoardController) {
        text.visibility = View.VISIBLE
        statusScope.cancel()
        statusScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        // Reads the controller's latest snapshot on every call, so redrawing after each frame
        // reflects the newest device state.
        fun show() {
            val device = controller.environmentSnapshot()?.getAsJsonObject("device")
            text.text = if (device == null) {
                "主板尚未返回货道和门状态"
            } else {
                buildString {
                    append("门状态：")
                    append(if (device.get("doorOpen")?.asBoolean == true) "开" else "关")
                    appendChannelBits(this, "有货货道", device, "stock", true)
                    appendChannelBits(this, "故障货道", device, "faults", true)
                }
            }
        }
        show()
        // Poll the board status once per second while the view is alive.
        statusScope.launch {
            while (isActive) {
                val command = JsonObject().apply {
                    addProperty("action", "QUERY_BASIC_STATUS")
                }
                // It waits only when the query was actually sent, so queries never overlap; any
                // other result goes straight to the one-second delay and the loop keeps polling.
                if (controller.executeAction(command) == BoardCommandResult.SENT) {
                    controller.awaitActiveCommand()
                }
                delay(1_000)
            }
        }
        // Runs in its own coroutine because collect suspends for as long as the scope lives and
        // would otherwise block the polling loop.
        statusScope.launch {
            controller.events.collect { event ->
                if (event is BoardEvent.FrameReceived) show()
            }
        }
    }

    /**
     * Expects root[key] to be an object of boxes, each mapping a channel name to a boolean, and
     * lists the channels whose value equals expected, sorted numerically with non-numeric names
     * last. Example: {"1":{"10":true,"2":true,"3":false}} gives "2、10", whereas string order would
     * give "10、2".
     */
    private fun appendChannelBits(
        builder: StringBuilder,
        title: String,
        root: JsonObject,
        key: String,
        expected: Boolean,
    ) {
        // When the key is absent, no line is appended at all, as opposed to the "无" line shown for
        // a box set with no matches.
        val boxes = root.getAsJsonObject(key) ?: return
        val channels = boxes.entrySet().flatMap { (_, box) ->
            box.asJsonObject.entrySet().mapNotNull { (channel, value) ->
                channel.takeIf { value.asBoolean == expected }
            }
        }.sortedBy { it.toIntOrNull() ?: Int.MAX_VALUE }
        builder.append('\n').append(title).append('：')
            .append(if (channels.isEmpty()) "无" else channels.joinToString("、"))
    }

    /**
     * Stops the status poller and any pending command coroutine before the views they update are
     * released.
     */
    override fun onDestroyView() {
        statusScope.cancel()
        commandScope.cancel()
        super.onDestroyView()
    }

    /**
     * This tab holds no draft, so resetting is a no-op and save returns a default result.
     */
    override fun resetDraft() = Unit
    override suspend fun save(): EnvironmentSaveResult = EnvironmentSaveResult()

    private fun addAction(
        layout: LinearLayout,
        action: String,
        title: String,
        defaultValue: Int? = null,
        channelAction: Boolean = false,
        fireAndForget: Boolean = false,
        highlight: Boolean = false,
        switchAction: Boolean = false,
    ) {
        val button = EffectColorButton(layout.context).apply {
            text = title
            val density = resources.displayMetrics.density
            setRadiusArr(6f * density)
            isJustBorder(false)
            setPressedStatus(true)
            setBgColor(intArrayOf(
                resources.getColor(if (highlight) R.color.app_yellow else R.color.white),
                resources.getColor(if (highlight) R.color.app_yellow_light else R.color.white_hint),
            ))
            setCustomTextColor(intArrayOf(
                resources.getColor(R.color.black_common),
                resources.getColor(R.color.black_common),
                resources.getColor(R.color.black_common),
            ))
            gravity = Gravity.CENTER
            textSize = 15f
            minHeight = (44 * density).toInt()
            setOnClickListener {
                // The order of these branches decides which dialog opens: switch, then channel,
                // then value, and the plain confirm only when none of those applies.
                when {
                    switchAction -> promptSwitch(action, title)
                    channelAction -> {
                        // aucmaDoorOpen returns true for drivers other than "aucma", so this door
                        // check blocks channel tests only on that board.
                        if (action == "TEST_CHANNEL" && !aucmaDoorOpen()) {
                            ToastUtil.shortShow(
                                requireContext(),
                                "开门后才能测试货道",
                            )
                            return@setOnClickListener
                        }
                        promptChannel(action, title)
                    }
                    defaultValue != null -> promptValue(action, title, defaultValue)
                    else -> confirm(action, title, null, fireAndForget)
                }
            }
        }
        actionButtons[action] = button
        actionTitles[action] = title
        val params = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dp(44),
        ).apply { bottomMargin = dp(8) }
        layout.addView(button, params)
    }

    /**
     * Uses only the live Connected state, not the fragment argument; when the board is not
     * Connected, driverId is null and the check passes.
     */
    private fun aucmaDoorOpen(): Boolean {
        val controller = GlobalContext.get().scopeRegistry.rootScope.get<MainBoardController>()
        val driverId = (controller.state.value as? MainBoardState.Connected)
            ?.installation
            ?.driverId
        if (driverId != "aucma") return true
        // A missing snapshot, device object or doorOpen field counts as a closed door.
        return controller.environmentSnapshot()
            ?.getAsJsonObject("device")
            ?.get("doorOpen")
            ?.asBoolean == true
    }

    private fun confirm(action: String, title: String, value: Int?, fireAndForget: Boolean) {
        VioDialog.Builder()
            .setTitle(title)
            .setMessage("确认执行${title}？")
            .setNegativeButton("取消", null)
            .setPositiveButton("执行") { _, _ ->
                execute(action, value, fireAndForget)
            }
            .show(parentFragmentManager)
    }

    private fun promptChannel(action: String, title: String) {
        VioDialog.Builder()
            .setTitle(title)
            .setMessage("输入货道号")
            .setEdit(true)
            .setInputType(InputType.TYPE_CLASS_NUMBER)
            .setNegativeButton("取消", null)
            .setPositiveButton("执行") { _, value ->
                value?.trim()?.takeIf { it.isNotEmpty() }?.let { execute(action, null, false, it) }
            }
            .show(parentFragmentManager)
    }

    private fun promptSwitch(action: String, title: String) {
        VioDialog.Builder()
            .setTitle(title)
            .setItems(arrayOf("开启", "关闭")) { _, index ->
                execute(action, if (index == 0) 1 else 0)
            }
            .show(parentFragmentManager)
    }

    private fun promptValue(action: String, title: String, value: Int) {
        VioDialog.Builder()
            .setTitle(title)
            .setMessage("输入要恢复的默认值")
            .setEdit(true)
            .setInputType(InputType.TYPE_CLASS_NUMBER)
            .setEditText(value.toString())
            .setNegativeButton("取消", null)
            .setPositiveButton("执行") { _, input ->
                input?.trim()?.toIntOrNull()?.let { execute(action, it) }
            }
            .show(parentFragmentManager)
    }

    private fun execute(
        action: String,
        value: Int?,
        fireAndForget: Boolean = false,
        channel: String? = null,
    ) {
        val controller = GlobalContext.get().scopeRegistry.rootScope.get<MainBoardController>()
        val button = actionButtons[action] ?: return
        // Fire-and-forget ignores the result and leaves the button enabled and its label
        // unchanged.
        if (fireAndForget) {
            controller.executeAction(JsonObject().apply {
                addProperty("action", action)
                value?.let { addProperty("value", it) }
                channel?.let { addProperty("channel", it) }
            })
            return
        }
        // Disabled until the coroutine finishes, so repeated taps cannot queue duplicate commands.
        button.isEnabled = false
        val command = JsonObject().apply {
            addProperty("action", action)
            value?.let { addProperty("value", it) }
            channel?.let { addProperty("channel", it) }
        }
        commandScope.launch {
            var result = controller.executeAction(command)
            // Retry while the board is still busy with a previous command.
            repeat(BUSY_RETRIES) {
                if (result == BoardCommandResult.COMMAND_RUNNING) {
                    delay(BUSY_RETRY_DELAY_MS)
                    result = controller.executeAction(command)
                }
            }
            // Only "aucma" waits for the board to finish the command; on other drivers a SENT
            // result counts as done at once.
            if (result == BoardCommandResult.SENT && isAucmaConnected(controller)) {
                result = controller.awaitActiveCommand()
            }
            button.isEnabled = true
            // Any result other than SENT, including the awaited result on "aucma", gives the
            // failed suffix.
            button.text = (actionTitles[action] ?: button.text).toString() +
                if (result == BoardCommandResult.SENT) "（完成）" else "（失败）"
        }
    }

    /**
     * Converts dp to pixels by truncating; for example, 44 dp at density 2.75 gives 121 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun isAucmaConnected(controller: MainBoardController): Boolean =
        (controller.state.value as? MainBoardState.Connected)?.installation?.driverId == "aucma"

    companion object {
        private const val ARG_INSTALLATION = "installation"
        /**
         * Together with BUSY_RETRY_DELAY_MS, this sets how long execute keeps resending a command
         * while the board reports COMMAND_RUNNING.
         */
        private const val BUSY_RETRIES = 10
        private const val BUSY_RETRY_DELAY_MS = 200L
    }
}
