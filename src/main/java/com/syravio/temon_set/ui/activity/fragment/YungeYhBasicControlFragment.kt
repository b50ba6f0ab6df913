/*
 * A fragment for a main board whose connected driver id is "yunge_yh". It shows temperature and
 * compressor status and lets the user ask for a new reading or open the machine door. Each time
 * the view is created, it starts a fresh main-thread scope that collects controller events, turns
 * each received frame into a hex string and renders any status the protocol parser accepts. It
 * then asks the board for a reading without showing toasts. Commands run on the IO dispatcher and
 * report back on the main thread, and the scope is cancelled and the status view dropped when the
 * view is destroyed.
 */
package com.syravio.temon_set.ui.activity.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.syravio.temon_base.helper.util.ToastUtil
import com.syravio.temon_base.widget.EffectColorButton
import com.syravio.temon_base.widget.VioDialog
import com.syravio.temon_mainboard.MainBoardController
import com.syravio.temon_mainboard.api.BoardEvent
import com.syravio.temon_mainboard.api.MainBoardInstallation
import com.syravio.temon_mainboard.api.MainBoardState
import com.syravio.temon_mainboard.boards.yunge_yh.protocol.YungeYhProtocol
import com.syravio.temon_mainboard.boards.yunge_yh.protocol.YungeYhStatus
import com.syravio.temon_mainboard.core.BoardCommandResult
import com.syravio.temon_mainboard.core.MainBoardCommand
import com.syravio.temon_set.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.context.GlobalContext

/**
 * 云格 YH 驱动界面。
 */
class YungeYhBasicControlFragment : Fragment(), EnvironmentControlEditor {

    /**
     * Resolved from the Koin root scope on first use, so Koin must already be started before the
     * view is created.
     */
    private val controller: MainBoardController by lazy {
        GlobalContext.get().scopeRegistry.rootScope.get(MainBoardController::class, null, null)
    }
    private var statusView: TextView? = null
    /**
     * Replaced in onViewCreated and cancelled in onDestroyView, and every launch in this class
     * goes into whichever scope is current.
     */
    private var uiScope = newUiScope()

    override fun resetDraft() {
    }

    /**
     * Reports an empty list and false, so this screen contributes nothing to a save.
     */
    override suspend fun save(): EnvironmentSaveResult {
        return EnvironmentSaveResult(emptyList(), false)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_yunge_yh_basic_control, container, false)
        statusView = root.findViewById(R.id.mTvYhTempStatus)
        val refreshButton = root.findViewById<EffectColorButton>(R.id.mBtnRefreshTemp)
        val openDoorButton = root.findViewById<EffectColorButton>(R.id.mBtnOpenDoor)
        styleButton(refreshButton)
        styleButton(openDoorButton)
        // A click passes true, so failures reach the user, while the automatic read on view
        // creation stays silent.
        refreshButton.setOnClickListener { readStatus(showToast = true) }
        openDoorButton.setOnClickListener { confirmOpenDoor(openDoorButton) }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Cancelling the previous scope first keeps a recreated view from running two event
        // collectors at once.
        uiScope.cancel()
        uiScope = newUiScope()
        uiScope.launch {
            controller.events.collect { event ->
                val frame = (event as? BoardEvent.FrameReceived)?.frame ?: return@collect
                // Masking with 0xFF stops negative bytes from sign-extending, so bytes 0x0A and
                // 0xFF give "0AFF".
                val hex = frame.bytes.joinToString("") { byte -> "%02X".format(byte.toInt() and 0xFF) }
                // Frames the parser rejects with null are ignored, and rendering runs on the main
                // dispatcher of uiScope.
                YungeYhProtocol.parseStatus(hex)?.let { status -> render(status) }
            }
        }
        // The command result only says whether sending worked; the status values arrive later
        // through the collector above.
        readStatus(showToast = false)
    }

    override fun onDestroyView() {
        uiScope.cancel()
        statusView = null
        super.onDestroyView()
    }

    private fun readStatus(showToast: Boolean) {
        if (!isYungeYhConnected()) {
            if (showToast) ToastUtil.shortShow(requireContext(), "当前主板不是云格YH")
            return
        }
        uiScope.launch {
            val result = withContext(Dispatchers.IO) {
                controller.execute(MainBoardCommand.ReadTemp)
            }
            // Any result other than SENT counts as a failure, but only a user-triggered read shows
            // it.
            if (showToast && result != BoardCommandResult.SENT) {
                ToastUtil.shortShow(requireContext(), "读取温控状态失败，主板可能正在出货")
            }
        }
    }

    private fun confirmOpenDoor(button: EffectColorButton) {
        VioDialog.Builder()
            .setTitle("打开机器门")
            .setMessage("确认执行打开机器门？")
            .setNegativeButton("取消", null)
            .setPositiveButton("执行") { _, _ -> openDoor(button) }
            .show(parentFragmentManager)
    }

    private fun openDoor(button: EffectColorButton) {
        if (!isYungeYhConnected()) {
            ToastUtil.shortShow(requireContext(), "当前主板不是云格YH")
            return
        }
        // Disabled until the send result returns, so the door command cannot be queued twice while
        // one is pending.
        button.isEnabled = false
        uiScope.launch {
            val result = withContext(Dispatchers.IO) {
                controller.execute(MainBoardCommand.OpenDeviceDoor)
            }
            button.isEnabled = true
            ToastUtil.shortShow(
                requireContext(),
                if (result == BoardCommandResult.SENT) "打开机器门已发送" else "打开机器门发送失败"
            )
        }
    }

    private fun render(status: YungeYhStatus) {
        statusView?.text = listOf(
            "柜内温度：${status.cabinetTemp}℃",
            "出风口温度：${status.outletTemp}℃",
            "压缩机状态：${status.coolMode.label}"
        ).joinToString("\n")
    }

    /**
     * False for any state other than Connected, for a null installation, or for any other driver
     * id.
     */
    private fun isYungeYhConnected(): Boolean = (controller.state.value as? MainBoardState.Connected)
        ?.installation
        ?.driverId == "yunge_yh"

    private fun styleButton(button: EffectColorButton) {
        // 按钮统一使用应用主题色
        button.setRadiusArr(6f * resources.displayMetrics.density)
        button.isJustBorder(false)
        button.setPressedStatus(true)
        button.setBgColor(intArrayOf(resources.getColor(R.color.app_yellow), resources.getColor(R.color.app_yellow_light)))
        button.setCustomTextColor(
            intArrayOf(
                resources.getColor(R.color.black_common),
                resources.getColor(R.color.black_common),
                resources.getColor(R.color.black_common)
            )
        )
    }

    companion object {
        fun create(installation: MainBoardInstallation?): YungeYhBasicControlFragment {
            return YungeYhBasicControlFragment().apply {
                // A null installation leaves arguments null; otherwise the bundle is built by
                // CapabilityHostFragment.
                arguments = installation?.let(CapabilityHostFragment.Companion::arguments)
            }
        }
    }

    /**
     * The SupervisorJob keeps one failed child coroutine from cancelling its siblings, such as the
     * event collector.
     */
    private fun newUiScope(): CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
}
