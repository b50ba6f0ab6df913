/*
 * Opens the configured serial boards once and then turns app actions into hex command frames.
 * initSerial reads the serial settings from the preferences helper and opens each board marked in
 * use. It attaches a listener that posts each sent frame and each complete received frame to one
 * Handler. The Handler strips spaces, tags the frame with a board label and direction, records it
 * through AdConfigHolder and publishes an HTML-colored log line on MessageBus. Every command
 * method reads the stored settings, so initSerial must run first; until then they all do nothing.
 */
package vi.com.temon.helper.serial

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Message

import com.vi.vioserial.COMSerial
import com.vi.vioserial.listener.OnSerialDataListener

import l5.AdConfigHolder
import l5.Logger
import l5.TimeUtils

import vi.com.temon.app.App
import vi.com.temon.model.bean.Serial
import vi.com.temon.model.bean.SerialInfo
import vi.com.temon.model.prefs.PreferencesHelper

import w5.MessageBus

/**
 * 串口板控制
 */
object COMHelper {

    /**
     * Used only to reach serialInfo inside initSerial.
     */
    private var mPreferencesHelper: PreferencesHelper? = null

    /**
     * Read once in initSerial; every command method below does nothing while it is null.
     */
    private var mSerialInfo: SerialInfo? = null


    fun initSerial() {

        mPreferencesHelper = App.instance.appComponent.preferencesHelper

        mSerialInfo = mPreferencesHelper?.serialInfo

        // The number passed here travels as msg.arg1 into serialName, so main-board frames are
        // labelled 102板, temperature-board frames 温控板 and lift-board frames 升降板; 2 and 5 are never
        // passed from here.
        mSerialInfo?.run {

            // 1 = 主板, 3 = 温控板, 4 = 升降板
            if (mainSerial.isUse) {
                openSerial(mainSerial, 1)
            }
            if (tempSerial.isUse) {
                openSerial(tempSerial, 3)
            }
            if (liftSerial.isUse) {
                openSerial(liftSerial, 4)
            }
        }
    }

    /**
     * Skips a board whose btl is 0, and stops before adding a listener if open() returns anything
     * but 0, so such a port produces no log lines. ck is the key used for the builder, the
     * listener and every later sendHex.
     */
    private fun openSerial(serial: Serial, type: Int) {

        if (serial.btl == 0) {
            return
        }

        val ret = COMSerial.Builder(serial.ck, serial.btl).open()
        if (ret != 0) {
            return
        }

        // Only outgoing frames (what 0x01) and complete incoming frames (what 0x02) reach
        // mHandler; arg1 carries the board number so the handler can label the line.
        COMSerial.setSerialDataListener(serial.ck, object : OnSerialDataListener {

            override fun onReceive(data: String?) {

            }

            override fun onSend(data: String?) {
                val msg = Message.obtain()
                msg.what = 0x01
                msg.arg1 = type
                msg.obj = data
                mHandler.sendMessage(msg)
            }

            override fun onReceiveFullData(data: String?) {
                val msg = Message.obtain()
                msg.what = 0x02
                msg.arg1 = type
                msg.obj = data
                mHandler.sendMessage(msg)
            }
        })
    }


    /**
     * Created when COMHelper is first accessed; the no-argument Handler binds to that thread's
     * Looper, so the first access must happen on a thread that has one, and all formatting and
     * publishing below then runs on that thread.
     */
    @SuppressLint("HandlerLeak")
    private val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {

            super.handleMessage(msg)

            // msg.obj must be a non-null String. Example: " AA 01 0F " is trimmed and then loses
            // its inner spaces, giving AA010F.
            val hexMsg = (msg.obj as String).trim()

            val sb = hexMsg.replace(" ", "")

            val serialType = msg.arg1

            val message: String

            val type: String

            // Any what other than 1 is treated as received, which covers the 0x02 messages from
            // onReceiveFullData.
            if (msg.what == 1) {
                message = "<font color=#ffe71d>[${TimeUtils.now()}]【${serialName(serialType)}】发送 -> $sb<font/>"

                type = "-发送】"

            } else {
                message = "<font color=#dd853b>[${TimeUtils.now()}]【${serialName(serialType)}】接收 -> $sb<font/>"

                type = "-接收】"
            }

            // The record key joins label and direction, e.g. a temperature-board send gives
            // 【温控板-发送】 with the compact hex as value.
            AdConfigHolder.record("【${serialName(serialType)}$type", sb)

            MessageBus.send(message)
        }
    }

    /**
     * Numbers outside 1 to 5, including 0, fall through to 未使用.
     */
    fun serialName(type: Int): String {

        return when (type) {
            1 -> "102板"

            2 -> "427板"

            3 -> "温控板"

            4 -> "升降板"

            5 -> "多功能板"

            else -> "未使用"

        }
    }


    fun restartSerial() {

    }


    /**
     * 读取串口版本
     */
    fun readVersion() {
        // Main-board frames go out whenever mainSerial exists, without checking isUse, unlike the
        // temperature and lift commands; any reply comes back only through the listener and
        // mHandler, never as a return value.
        mSerialInfo?.run {

            mainSerial?.also {
                COMSerial.sendHex(it.ck, ComSendData.readVersion101())
            }
        }
    }

    /**
     * 读取货道电机状态
     */
    fun readSpring(channel: String) {

        mSerialInfo?.run {

            mainSerial?.also {
                COMSerial.sendHex(it.ck, ComSendData.readSpring101(channel))
            }
        }
    }

    /**
     * 指定货道
     */
    fun openCell(channel: String) {

        mSerialInfo?.run {
            mainSerial?.also {
                // Same frame builder as openChannel, with both mode and orientation fixed at 0.
                COMSerial.sendHex(it.ck, ComSendData.openChannel101(channel, 0, 0))
            }
        }
    }

    /**
     * @param orientation 机型
     * @param mode 机型
     */
    fun openChannel(channel: String, orientation: Int, mode: Int = 0) {

        val sp = orientation

        mSerialInfo?.run {

            mainSerial?.also {

                // mode 2 maps to 0 and any other value, including the default 0, maps to 3;
                // orientation goes through unchanged as the last argument. Example:
                // openChannel("12", 1) sends openChannel101("12", 3, 1).
                val oriMode = if (mode == 2) 0 else 3

                Logger.log("Vii", "格子机器 ---- $oriMode")

                COMSerial.sendHex(it.ck, ComSendData.openChannel101(channel, oriMode, sp))
            }
        }
    }

    /**
     * 读取所有温度
     */
    fun readTemp() {
        // Queries both boards separately; the main-board query is sent regardless of isUse, the
        // temperature-board one only when in use, and their replies arrive independently through
        // mHandler.
        mSerialInfo?.run {

            mainSerial?.also {
                COMSerial.sendHex(it.ck, ComSendData.readTemp101())
            }
        }
        mSerialInfo?.run {
            tempSerial?.also {
                if (it.isUse)
                    COMSerial.sendHex(it.ck, ComSendData.readTemp())
            }
        }
    }

    /**
     * 设置温度
     */
    fun setTemp(
        openTmp1: Boolean,
        setTmp1H: Int,
        setTmp1L: Int,
        openTmp2: Boolean,
        setTmp2H: Int,
        setTmp2L: Int,
        openTmp3: Boolean,
        setTmp3H: Int,
        setTmp3L: Int
    ) {

        // The three zones' enable flags and H and L values go to ComSendData.setTemp in zone order
        // with no range check here; nothing is sent unless the temperature board exists and is in
        // use.
        mSerialInfo?.run {
            tempSerial?.also {
                if (it.isUse)
                    COMSerial.sendHex(
                        it.ck, ComSendData.setTemp(
                            openTmp1,
                            setTmp1H,
                            setTmp1L,
                            openTmp2,
                            setTmp2H,
                            setTmp2L,
                            openTmp3,
                            setTmp3H,
                            setTmp3L
                        )
                    )
            }
        }
    }

    /**
     * 设环境温度
     */
    fun otherTemp(map: Map<String, Any>) {

        mSerialInfo?.run {
            tempSerial?.also {
                if (it.isUse)
                    // No key or value checks are made here; the map goes straight to
                    // ComSendData.otherTemp.
                    COMSerial.sendHex(it.ck, ComSendData.otherTemp(map))
            }
        }
    }

    /**
     * 开锁 开多层玻璃门
     * 开关 升降
     */
    fun openLock() {

        mSerialInfo?.run {

            mainSerial?.also {

                // Function 5 with value 1; openSwitch(5, 1) sends the same main-board frame.
                COMSerial.sendHex(it.ck, ComSendData.openSwitch101(5, 1))
            }
        }
        // The lift-board door frame is sent twice back to back, and only when that board is in
        // use.
        mSerialInfo?.run {
            liftSerial?.also {
                if (it.isUse) {
                    COMSerial.sendHex(it.ck, ComSendData.doorCmd(1,1))
                    COMSerial.sendHex(it.ck, ComSendData.doorCmd(1,1))
                }
            }
        }
    }

    /**
     * 多功能版
     *
     * 开门
     * 灯
     */
    fun openDeviceDoor() {
        mSerialInfo?.run {
            mainSerial?.also {
                // Six main-board frames alternate lock value 1 and 0 three times, in that order,
                // with no wait between them.
                COMSerial.sendHex(it.ck, ComSendData.openLock101(1))
                COMSerial.sendHex(it.ck, ComSendData.openLock101(0))
                COMSerial.sendHex(it.ck, ComSendData.openLock101(1))
                COMSerial.sendHex(it.ck, ComSendData.openLock101(0))
                COMSerial.sendHex(it.ck, ComSendData.openLock101(1))
                COMSerial.sendHex(it.ck, ComSendData.openLock101(0))
            }
        }
    }

    /**
     * 开关锁，冷柜
     *
     * 贩卖机门状态
     */
    fun closeLock() {
        mSerialInfo?.run {

            mainSerial?.also {

                // Mirror of openLock with value 0: function 5 off on the main board, then
                // doorCmd(0, 0) twice on the lift board if it is in use.
                COMSerial.sendHex(it.ck, ComSendData.openSwitch101(5, 0))
            }
        }
        mSerialInfo?.run {
            liftSerial?.also {
                if (it.isUse) {
                    COMSerial.sendHex(it.ck, ComSendData.doorCmd(0, 0))
                    COMSerial.sendHex(it.ck, ComSendData.doorCmd(0, 0))
                }
            }
        }
    }

    /**
     * 灯控
     */
    fun lightOpen() {
        mSerialInfo?.run {
            mainSerial?.also {
                // The three light commands go only to the main board and take no arguments; any
                // light state reply appears only through mHandler.
                COMSerial.sendHex(it.ck, ComSendData.lightOpen())
            }
        }
    }

    /**
     * 灯控
     */
    fun lightClose() {
        mSerialInfo?.run {
            mainSerial?.also {
                COMSerial.sendHex(it.ck, ComSendData.lightClose())
            }
        }
    }

    /**
     * 灯控
     */
    fun lightRead() {
        mSerialInfo?.run {
            mainSerial?.also {
                COMSerial.sendHex(it.ck, ComSendData.lightRead())
            }
        }
    }


    /**
     * 升降板,高度
     */
    fun getHigh() {
        mSerialInfo?.run {
            // From here on, lift-board commands are sent only when liftSerial is in use; getHigh
            // only asks, and the height arrives through mHandler.
            liftSerial?.also {
                if (it.isUse)
                    COMSerial.sendHex(it.ck, ComSendData.getHigh())
            }
        }
    }

    /**
     * 升降板,下降
     */
    fun downCmd() {
        mSerialInfo?.run {
            liftSerial?.also {
                if (it.isUse)
                    COMSerial.sendHex(it.ck, ComSendData.downCmd())
            }
        }
    }

    /**
     * 升降板,高度
     */
    fun highCmd(high: Int) {
        mSerialInfo?.run {
            liftSerial?.also {
                if (it.isUse)
                    // high is passed to the frame builder unchecked.
                    COMSerial.sendHex(it.ck, ComSendData.highCmd(high))
            }
        }
    }

    /**
     * 升降板,测试升降
     */
    fun testLift(testType: Int, level: Int) {
        mSerialInfo?.run {
            liftSerial?.also {
                if (it.isUse)
                    // testType and level are passed straight through to the frame builder.
                    COMSerial.sendHex(it.ck, ComSendData.testLift(testType, level))
            }
        }
    }

    /**
     * 发送清除温控设置命令
     */
    fun clearTempSet() {
        mSerialInfo?.run {
            tempSerial?.also {
                if (it.isUse)
                    COMSerial.sendHex(it.ck, ComSendData.clearTempSet())
            }
        }
    }


    /**
     * General main-board switch command; openLock and closeLock use it with function number 5 and
     * values 1 and 0.
     */
    fun openSwitch(fun_no: Int, fun_value: Int) {
        mSerialInfo?.run {

            mainSerial?.also {

                COMSerial.sendHex(it.ck, ComSendData.openSwitch101(fun_no, fun_value))
            }
        }
    }
}
