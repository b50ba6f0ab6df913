/*
 * Shows a read-only status text for either a mainboard's light state or its temperature state, and
 * re-renders it when the controller emits a frame or temperature event. The capability comes from
 * a fragment argument written by create. initEventAndData replaces the coroutine scope, renders
 * once, then collects controller events until onDestroyView cancels the scope. The editor methods
 * do nothing, and save reports that nothing was persisted.
 */
package com.syravio.temon_set.ui.activity.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import com.google.gson.JsonObject
import com.syravio.temon_base.base.SimpleFragment
import com.syravio.temon_mainboard.MainBoardController
import com.syravio.temon_mainboard.core.BoardCapability
import com.syravio.temon_set.databinding.FragmentAucmaEnvironmentBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.koin.core.context.GlobalContext

class AucmaEnvironmentFragment : SimpleFragment<FragmentAucmaEnvironmentBinding>(), EnvironmentControlEditor {

    /**
     * Resolved from the Koin root scope on first use, not at construction.
     */
    private val controller: MainBoardController by lazy {
        GlobalContext.get().scopeRegistry.rootScope.get()
    }
    /**
     * A var because a cancelled scope cannot launch again, so initEventAndData swaps in a fresh
     * one.
     */
    private var uiScope = newUiScope()
    /**
     * valueOf throws on an unknown name, and runCatching turns that into null. Both that case and
     * a missing argument fall back to THERMOSTAT.
     */
    private val capability: BoardCapability by lazy {
        arguments?.getString(ARG_CAPABILITY)
            ?.let { runCatching { BoardCapability.valueOf(it) }.getOrNull() }
            ?: BoardCapability.THERMOSTAT
    }

    override fun onSerialData(source: String?, hexData: String) = Unit

    /**
     * Writes nothing and always reports persisted = false.
     */
    override suspend fun save(): EnvironmentSaveResult =
        EnvironmentSaveResult(persisted = false)

    override fun resetDraft() = Unit

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentAucmaEnvironmentBinding =
        FragmentAucmaEnvironmentBinding.inflate(inflater, container, false)

    override fun initEventAndData() {
        // Cancelling first stops any collector from an earlier call, so repeated init never leaves
        // two collectors rendering.
        uiScope.cancel()
        uiScope = newUiScope()
        binding.tvTitle.text = if (capability == BoardCapability.LIGHT) "灯光状态" else "温控状态"
        // Renders right away so the last snapshot is visible before any event arrives.
        render()
        uiScope.launch {
            // The scope uses Dispatchers.Main, so render touches the binding on the main thread.
            // Other event types are ignored.
            controller.events.collect { event ->
                if (event is com.syravio.temon_mainboard.api.BoardEvent.FrameReceived ||
                    event is com.syravio.temon_mainboard.api.BoardEvent.TemperatureReceived
                ) {
                    render()
                }
            }
        }
    }

    fun render() {
        // Null when there is no snapshot or it has no "device" member, which selects the "no
        // status yet" text.
        val device = controller.environmentSnapshot()?.getAsJsonObject("device")
        // The light branch shows two on/off flags. Otherwise it shows three cabinet lines and then
        // two heating lines. The food cabinet is always shown as not cooling.
        binding.tvStatus.text = when {
            device == null -> "主板尚未返回运行状态"
            capability == BoardCapability.LIGHT -> listOf(
                "常亮" to device.flag("lightAlwaysOn"),
                "自动" to device.flag("lightAuto")
            ).joinToString("\n") { (name, enabled) -> "$name：${if (enabled) "开" else "关"}" }
            else -> listOf(
                "左柜 ${device.temp("leftTemperature")}℃" to device.flag("leftCooling"),
                "右柜 ${device.temp("rightTemperature")}℃" to device.flag("rightCooling"),
                "食品柜 ${device.temp("foodTemperature")}℃" to false
            ).joinToString("\n") { (name, cooling) -> "$name，${if (cooling) "制冷" else "未制冷"}" } +
                "\n左加热：${if (device.flag("leftHeating")) "开" else "关"}" +
                "\n右加热：${if (device.flag("rightHeating")) "开" else "关"}"
        }
    }

    /**
     * A missing key reads as false.
     */
    private fun JsonObject.flag(name: String): Boolean = get(name)?.asBoolean == true
    /**
     * A missing key reads as 0. For example, an absent leftTemperature renders "左柜 0℃".
     */
    private fun JsonObject.temp(name: String): Int = get(name)?.asInt ?: 0
    private fun newUiScope(): CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onDestroyView() {
        // Stops the event collector so render no longer runs after the view is gone.
        uiScope.cancel()
        super.onDestroyView()
    }

    companion object {
        private const val ARG_CAPABILITY = "capability"

        /**
         * Stores the enum name, which the capability property parses back.
         */
        fun create(capability: BoardCapability): AucmaEnvironmentFragment =
            AucmaEnvironmentFragment().apply {
                arguments = Bundle().apply { putString(ARG_CAPABILITY, capability.name) }
            }
    }
}
