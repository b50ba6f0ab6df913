/*
 * Channel-test screen: shows the channels of one board bank in a seven-column grid and runs a vend
 * on a tapped channel through MainBoardController, streaming each VendEvent into the result text.
 * The bank, board count and channel list are all read from the controller's current Connected
 * state, so refresh() has to run again whenever that state or the bank changes. Single tests run
 * in vendJob on pageScope, and "test all" is handed to the presenter. Both paths are refused while
 * either vendJob is active or the presenter reports busy.
 */
package com.syravio.temon_set.ui.activity

import android.view.MotionEvent
import androidx.recyclerview.widget.GridLayoutManager
import com.alibaba.android.arouter.facade.annotation.Route
import com.syravio.temon_base.base.BaseActivity
import com.syravio.temon_base.component.MessageUtil
import com.syravio.temon_base.component.MqttManager
import com.syravio.temon_base.helper.util.ToastUtil
import com.syravio.temon_base.widget.SpaceItemDecoration
import com.syravio.temon_base.widget.VioDialog
import com.syravio.temon_set.ui.adapter.ChaTestAdapter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.koin.core.component.inject
import com.syravio.temon_mainboard.api.BoardEvent
import com.syravio.temon_mainboard.api.MainBoardState
import com.syravio.temon_set.databinding.ChaTestBinding
import unnamed.ChaTestView
import com.syravio.temon_mainboard.MainBoardController
import unnamed.SettingsRepository
import com.syravio.temon_mainboard.api.VendEvent
import com.syravio.temon_mainboard.api.VendRequest

@Route(path = "/temon_set/channel_test")
class ChaTestActivity : BaseActivity<ChaTestView, SettingsRepository, ChaTestBinding>(), ChaTestView{
    override val presenter: SettingsRepository by inject()
    private val controller: MainBoardController by inject()
    /**
     * SupervisorJob keeps a failed child, such as a vend, from cancelling the diagnostics
     * collector. The Main dispatcher lets children write to views directly.
     */
    private val pageScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Non-null while a single-channel test runs. The coroutine clears it in its finally block, and
     * the busy checks read it.
     */
    private var vendJob: Job? = null
    /**
     * One-based bank number. refresh() resets it to 1 whenever it falls outside
     * 1..activeBoardCount().
     */
    private var bank = 1
    private val channelAdapter = ChaTestAdapter()

    override fun getViewBinding(): ChaTestBinding = ChaTestBinding.inflate(layoutInflater)

    override fun initEventAndData() {
        binding.channelList.layoutManager = GridLayoutManager(this, 7)
        binding.channelList.addItemDecoration(SpaceItemDecoration(this, 8, 7))
        binding.channelList.adapter = channelAdapter
        // Tapping is blocked while any test runs. Otherwise the tapped item's channel number
        // starts a vend and is logged over MQTT.
        channelAdapter.setOnItemChildClickListener { adapter, _, position ->
            if (vendJob?.isActive == true || mPresenter.isBusy()) {
                ToastUtil.shortShow(this, "已有货道测试正在执行")
                return@setOnItemChildClickListener
            }
            // Assumes the adapter holds Int channel numbers, since it is filled from channels().
            val channelNo = adapter.getItem(position) as Int
            testChannel(channelNo)
            publishTestLog("测试货道${channelNo}")
        }
        binding.bankButton.setOnClickListener { chooseBank() }
        binding.testAllButton.setOnClickListener { confirmTestAll() }
        refresh()
        mPresenter.startTime()
        // Collects until pageScope is cancelled in onDestroy. The driver id is read fresh for each
        // event, so a driver change takes effect without resubscribing.
        pageScope.launch {
            controller.events.collect { event ->
                // Only show diagnostics coming from the currently configured driver
                if (event is BoardEvent.Diagnostic &&
                    event.driverId == (controller.state.value as? MainBoardState.Connected)?.installation?.driverId
                ) {
                    binding.statusText.text = event.message
                }
            }
        }
    }

    /**
     * Resolves the definition whose driverId matches the connected installation. It is null when
     * not connected or when no definition matches.
     */
    private fun activeDefinition() = (controller.state.value as? MainBoardState.Connected)
        ?.installation
        ?.driverId
        ?.let { driverId -> controller.definitions.firstOrNull { it.driverId == driverId } }

    /**
     * Falls back to 1 when disconnected or when no definition is found, so the bank chooser always
     * offers at least one bank.
     */
    private fun activeBoardCount(): Int {
        val ready = controller.state.value as? MainBoardState.Connected ?: return 1
        return activeDefinition()?.activeBoardCount(ready.installation.settings) ?: 1
    }

    /**
     * Null when settings or the key is missing, when reading it throws, or when the value is not
     * positive. For example, 0 gives null and 24 gives 24.
     */
    private fun configuredBoardCapacity(): Int? {
        val settings = (controller.state.value as? MainBoardState.Connected)?.installation?.settings
        return runCatching { settings?.get("boardCapacity")?.asInt }.getOrNull()?.takeIf { it > 0 }
    }

    /**
     * Empty when no active definition exists. The grid and "test all" then have nothing to offer.
     */
    private fun channels(): List<Int> = activeDefinition()?.channelMapping
        ?.testChannelsForBank(bank, configuredBoardCapacity())
        ?: emptyList()

    private fun refresh() {
        val board = activeDefinition()
        val boardCount = activeBoardCount()
        // For example, with bank 3 selected and the board count dropping to 2, the bank becomes 1
        // before the list is rebuilt.
        if (bank !in 1..boardCount) bank = 1
        binding.bankButton.text = "板组$bank"
        channelAdapter.setNewData(channels())
        binding.statusText.text = board?.let { "${it.name} | ${it.driverId} | 板组$bank | ${channels().size}个货道" }
            ?: "主板未连接"
    }

    private fun chooseBank() {
        if (vendJob?.isActive == true || mPresenter.isBusy()) {
            ToastUtil.shortShow(this, "已有货道测试正在执行"); return
        }
        val boardCount = activeBoardCount()
        val options = (1..boardCount).map { "板组$it" }.toTypedArray()
        VioDialog.Builder()
            .setTitle("选择板组/端口组")
            .setItems(options) { _, which ->
                bank = which + 1
                // The dialog index is zero-based, so the first option (which = 0) selects bank 1.
                refresh()
            }.show(supportFragmentManager)
    }

    /**
     * Only the vendJob check is made here, so presenter-driven calls through showChanelTest are
     * not blocked by the presenter's own busy state.
     */
    private fun testChannel(channelNo: Int) {
        if (vendJob?.isActive == true) return
        // Marks the channel in the adapter before the vend starts.
        channelAdapter.setTestCh(channelNo)
        vendJob = pageScope.launch {
            try {
                controller.vend(VendRequest(channelNo.toString())).collect { event ->
                    binding.resultText.text = when (event) {
                        VendEvent.Accepted -> "货道${channelNo}：指令已接受"
                        is VendEvent.Running -> "货道${channelNo}：执行中"
                        is VendEvent.Success -> "货道${channelNo}：成功，结果码${event.code}"
                        is VendEvent.Failed -> "货道${channelNo}：失败，${event.failure.message}(${event.failure.vendErrorCode.wireCode})"
                    }
                }
            } catch (cancelled: CancellationException) {
                // Rethrown so that cancellation propagates. As a result, onTestFinished is skipped
                // for cancelled jobs.
                throw cancelled
            } catch (error: Throwable) {
                // Any other failure ends the test with a generic message. onTestFinished still
                // runs afterwards.
                binding.resultText.text = "货道${channelNo}：测试异常"
            } finally {
                // Clearing here lets the next test start even after an error or cancellation.
                vendJob = null
            }
            // Not reached when the job was cancelled
            mPresenter.onTestFinished()
        }
    }

    override fun showChanelTest(channelNo: Int) {
        testChannel(channelNo)
    }

    override fun updateChanne() {
        refresh()
    }

    override fun restockingDone() {
    }

    override fun showSerialData(data: String) {
        binding.statusText.text = data
    }

    /**
     * Every touch resets the presenter's idle timer before normal dispatch.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        mPresenter.resetIdleTimer()
        return super.dispatchTouchEvent(ev)
    }

    private fun confirmTestAll() {
        if (vendJob?.isActive == true || mPresenter.isBusy()) {
            ToastUtil.shortShow(this, "已有货道测试正在执行"); return
        }
        // The targets are captured now, so a bank change while the dialog is open does not alter
        // what gets tested.
        val targets = channels()
        if (targets.isEmpty()) {
            ToastUtil.shortShow(this, "当前板组没有可测试货道"); return
        }
        VioDialog.Builder()
            .setTitle("操作提示")
            .setMessage("是否测试全部货道？")
            .setPositiveButton("确定") { _, _ ->
                mPresenter.testAll(targets)
                // Logged only after confirmation; cancelling publishes nothing.
                publishTestLog("测试全部货道")
            }
            .setNegativeButton("取消", null)
            .show(supportFragmentManager)
    }

    private fun publishTestLog(action: String) {
        MqttManager.publishLog(MessageUtil.getUpLogs(MessageUtil.UPLOG_TEST_CH, action))
    }

    /**
     * The presenter's timer expiring closes the screen.
     */
    override fun onTimeOver() {
        super.onTimeOver()
        finish()
    }

    override fun showTime(time: String?) {
        super.showTime(time)
        binding.toolbar.setSubtitle(time ?: "")
    }

    override fun onResume() {
        super.onResume()
        // Clearing the pause flag resumes the countdown. onPause sets it again while the screen is
        // hidden.
        mPresenter.mPauseTime = false
    }

    override fun onPause() {
        super.onPause()
        mPresenter.mPauseTime = true
    }

    /**
     * The vend is cancelled before the scope and before super, so no coroutine writes to views
     * after destruction.
     */
    override fun onDestroy() {
        vendJob?.cancel()
        pageScope.cancel()
        super.onDestroy()
    }
}
