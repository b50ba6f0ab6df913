/*
 * Provides a screen for testing a lift over the serial port. Buttons send manual up, down, stop,
 * height and reset commands through COMHelper. A 60-cell grid of channels sends one of six
 * editable heights, opens the tapped channel on the main board after 5 seconds and sends down
 * commands after 8 seconds. The six heights are loaded from and saved through the presenter.
 * Incoming serial frames are hex-encoded and parsed to show the current height, and the
 * presenter's time fields are updated on touch, pause and resume.
 */
package com.syravio.temon_set.ui.activity

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.MotionEvent
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.recyclerview.widget.GridLayoutManager
import com.alibaba.android.arouter.facade.annotation.Route
import com.temon.serial.codec.HexCodec
import com.temon.serial.easy.EasySerial
import com.syravio.temon_base.base.BaseActivity
import com.syravio.temon_base.helper.serial.COMHelper
import com.syravio.temon_base.helper.serial.ComParseData
import com.syravio.temon_mainboard.MainBoardController
import com.syravio.temon_mainboard.core.BoardCommandResult
import com.syravio.temon_mainboard.core.MainBoardCommand
import com.syravio.temon_mainboard.core.operationMessage
import com.syravio.temon_base.helper.util.AppUtil
import com.syravio.temon_base.helper.util.Logger
import com.syravio.temon_base.helper.util.ToastUtil
import com.syravio.temon_base.widget.SpaceItemDecoration
import com.syravio.temon_set.model.bean.LiftHigh
import com.syravio.temon_set.ui.adapter.TestChannelAdapter
import org.koin.core.component.inject
import com.syravio.temon_set.contract.LiftContract
import com.syravio.temon_set.databinding.ActivityTestLiftBinding
import unnamed.TestLiftPresenter

/**
 * Routed under /temon_set/lift, and registered as a serial listener in initEventAndData, which
 * must be matched by the removal in onDestroy.
 */
@Route(path = "/temon_set/lift")
class TestLiftActivity : BaseActivity<LiftContract.View, TestLiftPresenter, ActivityTestLiftBinding>(), LiftContract.View,
    EasySerial.OnDataReceivedListener {

    override val presenter: TestLiftPresenter by inject()
    private val controller: MainBoardController by inject()
    /**
     * Set in initEventAndData; the save button writes the six fields into this same instance
     * before handing it to the presenter.
     */
    private lateinit var mLiftHigh: LiftHigh
    private var inputKeyBoard: InputMethodManager? = null
    private var mAdapter: TestChannelAdapter? = null
    /**
     * Stays true from a channel tap until the what=2 message 8 seconds later, and blocks new
     * channel taps meanwhile.
     */
    private var isDoing = false // 升降机操作进行中标记

    override fun getViewBinding(): ActivityTestLiftBinding {
        return ActivityTestLiftBinding.inflate(layoutInflater)
    }

    /**
     * Returns 0 through 59; the tap handler in initList maps each block of ten to one of the six
     * height fields.
     */
    fun initChannel(): List<Int> {
        val channels = mutableListOf<Int>()
        for (i in 0 until 60) {
            channels.add(i)
        }
        return channels
    }

    /**
     * mLiftHigh is loaded first, because the six fields are filled from it and the save button
     * writes into it; the presenter's timer starts last.
     */
    override fun initEventAndData() {
        // Falls back to an all-zero object if the presenter returns null.
        mLiftHigh = presenter.getLiftBean() ?: LiftHigh()
        inputKeyBoard = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager

        // 使用 EasySerial 注册数据接收监听
        EasySerial.onDataReceived(this)
        val etHigh1 = binding.mEtHigh1
        etHigh1.setText(mLiftHigh.h1.toString())
        binding.mEtHigh2.setText(mLiftHigh.h2.toString())
        binding.mEtHigh3.setText(mLiftHigh.h3.toString())
        binding.mEtHigh4.setText(mLiftHigh.h4.toString())
        binding.mEtHigh5.setText(mLiftHigh.h5.toString())
        binding.mEtHigh6.setText(mLiftHigh.h6.toString())
        initList()
        initClick()
        presenter.startTime()
    }

    @SuppressLint("HandlerLeak")
    private val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                1 -> {
                    val channel = msg.obj as Int
                    // The channel goes out as its decimal string with two zero arguments, and any
                    // message returned for the result is shown as a toast.
                    showCommandRejected(controller.execute(MainBoardCommand.OpenChannel("" + channel, 0, 0)))
                }

                2 -> {
                    // 倒计时结束，允许下一次升降机操作
                    isDoing = false
                    // Sends the down command three times in a row, just as the tap sends the
                    // height command three times.
                    COMHelper.downCmd()
                    COMHelper.downCmd()
                    COMHelper.downCmd()
                }
            }
        }
    }

    /**
     * The manual buttons call COMHelper directly and neither check nor set isDoing, so they still
     * work during a channel operation.
     */
    private fun initClick() {
        binding.mBtnUp.setOnClickListener { COMHelper.testLift(200, 1) }
        binding.mBtnDown.setOnClickListener { COMHelper.testLift(200, 0) }
        binding.mBtnStop.setOnClickListener { COMHelper.testLift(0, 0) }
        binding.mBtnHigh.setOnClickListener {
            // Empty or non-numeric input returns without sending anything; for example "12a" sends
            // no command.
            val value = binding.etHigh.text.toString().toIntOrNull() ?: return@setOnClickListener
            COMHelper.highCmd(value)
        }
        // Sends the same down command that the handler sends at the end of a channel operation.
        binding.mBtnReset.setOnClickListener { COMHelper.downCmd() }
        binding.mBtnSave.setOnClickListener {
            val h1 = binding.mEtHigh1.text.toString()
            val h2 = binding.mEtHigh2.text.toString()
            val h3 = binding.mEtHigh3.text.toString()
            val h4 = binding.mEtHigh4.text.toString()
            val h5 = binding.mEtHigh5.text.toString()
            val h6 = binding.mEtHigh6.text.toString()
            // An empty field is saved as 0.
            mLiftHigh.h1 = if (h1.isEmpty()) 0 else h1.toInt()
            mLiftHigh.h2 = if (h2.isEmpty()) 0 else h2.toInt()
            mLiftHigh.h3 = if (h3.isEmpty()) 0 else h3.toInt()
            mLiftHigh.h4 = if (h4.isEmpty()) 0 else h4.toInt()
            mLiftHigh.h5 = if (h5.isEmpty()) 0 else h5.toInt()
            mLiftHigh.h6 = if (h6.isEmpty()) 0 else h6.toInt()
            // 通过 Presenter 保存
            presenter.setLiftBean(mLiftHigh)
            ToastUtil.shortShow(this, "保存成功")
        }
    }

    private fun initList() {
        // Six columns over 60 items give ten rows.
        binding.mRvChannel.layoutManager = GridLayoutManager(this, 6)
        binding.mRvChannel.addItemDecoration(SpaceItemDecoration(this, 8, 6))
        mAdapter = TestChannelAdapter()
        binding.mRvChannel.adapter = mAdapter
        // The listener is attached before the data is set below. It blocks taps while isDoing is
        // true, picks the height for the tapped channel, sends it, and schedules the channel open
        // and the unlock.
        mAdapter?.setOnItemChildClickListener { adapter, view, position ->
            if (isDoing) {
                // 操作进行中时拒绝新的点击
                ToastUtil.shortShow(this, "请稍后再试")
                return@setOnItemChildClickListener
            }
            val channel = adapter.getItem(position) as Int
            // For example, channel 37 gives 37 / 10 + 1 = 4, so field 4 is used; channels 0–9 use
            // field 1 and 50–59 use field 6.
            val index = channel / 10 + 1
            // Reads the field's current text rather than the saved mLiftHigh, so unsaved edits
            // take effect. An empty field, or an index outside 1–6, yields 0.
            val num = when (index) {
                1 -> {
                    val num1 = binding.mEtHigh1.text.toString()
                    if (TextUtils.isEmpty(num1)) {
                        0
                    } else {
                        num1.toInt()
                    }
                }

                2 -> {
                    val num2 = binding.mEtHigh2.text.toString()
                    if (TextUtils.isEmpty(num2)) {
                        0
                    } else {
                        num2.toInt()
                    }
                }

                3 -> {
                    val num3 = binding.mEtHigh3.text.toString()
                    if (TextUtils.isEmpty(num3)) {
                        0
                    } else {
                        num3.toInt()
                    }
                }

                4 -> {
                    val num4 = binding.mEtHigh4.text.toString()
                    if (TextUtils.isEmpty(num4)) {
                        0
                    } else {
                        num4.toInt()
                    }
                }

                5 -> {
                    val num5 = binding.mEtHigh5.text.toString()
                    if (TextUtils.isEmpty(num5)) {
                        0
                    } else {
                        num5.toInt()
                    }
                }

                6 -> {
                    val num6 = binding.mEtHigh6.text.toString()
                    if (TextUtils.isEmpty(num6)) {
                        0
                    } else {
                        num6.toInt()
                    }
                }

                else -> {
                    0
                }
            }
            // Set before the commands go out, so further taps are refused until the what=2 message
            // clears it.
            isDoing = true
            COMHelper.highCmd(num)
            COMHelper.highCmd(num)
            COMHelper.highCmd(num)
            // 5 秒后开通道，8 秒后解锁并下降
            val msg1 = Message()
            // Both delays count from this tap: the channel opens at 5000 ms, and isDoing clears
            // with the down commands at 8000 ms, 3 seconds after the open.
            msg1.what = 1
            // Stored as a boxed Int; the handler casts it back with msg.obj as Int.
            msg1.obj = channel
            mHandler.sendMessageDelayed(msg1, 5000)
            val msg2 = Message()
            msg2.what = 2
            mHandler.sendMessageDelayed(msg2, 8000)
        }
        // The items are the Ints 0–59, which is what the cast in the tap handler expects.
        mAdapter?.setNewData(initChannel())
    }

    /**
     * 将主板指令被拒绝的原因以 Toast 提示给用户
     */
    private fun showCommandRejected(result: BoardCommandResult) {
        val msg = result.operationMessage()
        // Nothing is shown when operationMessage() returns null.
        if (msg != null) {
            ToastUtil.shortShow(this, msg)
        }
    }

    /**
     * Hex-encodes the received bytes and tries to parse them as a lift frame; a frame that parses
     * to null leaves the height label unchanged.
     */
    override fun onDataReceived(port: String?, data: ByteArray?, length: Int) {
        val hexStr = try {
            HexCodec.encode(data, 0, length)
        } catch (e: Throwable) {
            Logger.e("TestLiftActivity", "串口接收数据编码异常: port=$port, length=$length", e)
            return
        }
        try {
            // 解析升降机高度
            val liftData = ComParseData.parseLift(port, hexStr)
            if (liftData != null) {
                binding.mTvHigh.text = "当前高度: ${liftData.Position}"
            }
        } catch (e: Throwable) {
            // 单帧处理异常只记录日志
            Logger.e("TestLiftActivity", "串口接收数据处理异常: port=$port, data=$hexStr", e)
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Every touch, of any action, resets presenter.mCurrentTime to 0 before the event is
        // dispatched.
        presenter.mCurrentTime = 0
        // Only binding.etHigh is tested here, not the six height fields, and the keyboard is
        // hidden only when something holds focus.
        if (ev.action == MotionEvent.ACTION_DOWN) {
            // 触摸点落在高度输入框之外时收起软键盘
            if (AppUtil.isShouldHideKeyboard(binding.etHigh, ev) &&
                window.attributes.softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
            ) {
                if (currentFocus != null) {
                    inputKeyBoard?.hideSoftInputFromWindow(currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                }
            }
        }
        // The event is always passed on, so hiding the keyboard does not consume the touch.
        return super.dispatchTouchEvent(ev)
    }

    override fun onPause() {
        super.onPause()
        // mPauseTime is true while the activity is paused and is cleared again in onResume.
        presenter.mPauseTime = true
    }

    override fun onResume() {
        super.onResume()
        presenter.mPauseTime = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // 注销串口监听
        EasySerial.removeOnDataReceived(this)
    }

    override fun onTimeOver() {
        super.onTimeOver()
        // Closes the screen after the base handling of onTimeOver.
        finish()
    }

    override fun showTime(time: String?) {
        super.showTime(time)
        // A null time clears the subtitle.
        binding.mToolBar.setSubtitle(time ?: "")
    }
}
