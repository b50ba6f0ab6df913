/*
 * Dispenses an order's channels one at a time and reports the outcome. setIntentData loads the
 * channel list and order details, and startTime starts a per-tick loop that calls doCheck. Serial
 * data arriving through EasySerial goes to comDataBack, which records success or failure for the
 * current channel. doCheck opens each channel, polls for its result, applies an 8-tick timeout and
 * a pause between channels. It then builds the result text, publishes the outcome over MQTT until
 * a receipt arrives or three reports have gone out, and waits, or runs the lock cycle, before
 * calling onFinish. With an empty list, doCheck goes straight to reporting.
 */
package vi.com.temon.presenter

import com.temon.serial.codec.HexCodec
import com.temon.serial.easy.EasySerial
import com.syravio.temon_base.base.RxPresenter
import com.syravio.temon_base.component.MessageUtil
import com.syravio.temon_base.component.MqttManager
import com.syravio.temon_base.helper.serial.COMHelper
import com.syravio.temon_base.helper.serial.ComParseData
import com.syravio.temon_base.helper.util.CommonSubscriber
import com.syravio.temon_base.helper.util.Logger
import com.syravio.temon_base.helper.util.RxBus
import com.syravio.temon_base.helper.util.RxUtil
import com.syravio.temon_base.model.bean.AAC
import com.syravio.temon_base.model.bean.Channel
import com.syravio.temon_base.model.bean.EventBean
import com.syravio.temon_base.model.bean.EventEnum
import com.syravio.temon_base.model.bean.Product
import com.syravio.temon_base.model.db.DBHelper
import com.syravio.temon_base.widget.LogView

import io.reactivex.f_2

import java.util.Random
import java.util.concurrent.TimeUnit

import v2.d_2

import v5.a_2

import vi.com.temon.R
import vi.com.temon.app.App
import vi.com.temon.contract.ResultListContract
import vi.com.temon.model.http.RetrofitHelper
import vi.com.temon.model.prefs.PreferencesHelperImpl

class ResultListPresenter(private val prefHelper: PreferencesHelperImpl, private val dbHelper: DBHelper,
                          private val httpHelper: RetrofitHelper)
    : RxPresenter<ResultListContract.View>(), ResultListContract.Presenter, EasySerial.OnDataReceivedListener {

    //存储出货产品
    private val mSpringList = ArrayList<Channel>()
    //出货成功产品
    private var mSuccessDatas: MutableList<Channel> = ArrayList()
    //出货失败产品
    private var mFailDatas: MutableList<Channel> = ArrayList()
    //当前出货层
    private var currentIndex: Int = 0
    //订单号
    private var mOrderNo: String? = null
    //当前货道出货步骤1为出货，2为读取状态,3为上传服务器
    private var currentStep: Int = 0
    //开关灯
    private var mLightStatu: Int = 0
    //货道类型
    private var mChannelStatus: Int = 0
    //是否使用锁
    private var mUseLock = false
    //0为未查询，1为成功，2为失败
    private var isReadResult: Int = 0
    //当前货道
    private lateinit var currentBean: Channel
    //支付方式
    private var mPayType = 0
    //上报计时（秒）
    private var reportTime = 0
    //服务器上报次数
    private var reportCount = 0
    //已收到服务器回执，或上报次数已用尽
    private var isServerReport = false
    //出货结束后，应该再停留的时间
    private var endTimeSecond = 0

    /**
     * Set when a read is sent before a lit channel is opened, so that comDataBack discards the
     * first reply.
     */
    private var isFristReadLight = false

    /**
     * Tick at which the current channel was opened; the timeout is checked at springTime + 8.
     */
    private var springTime = 0

    /**
     * Channel count from setIntentData, used in the "n of total" progress message.
     */
    private var totalCount = 0

    /**
     * Ticks to stay after reporting when no lock cycle runs; set by setDurTime, default 3.
     */
    private var mDurTime = 3

    /**
     * Values for currentStep are 1, 2 and 3; 0 means the current channel has not been opened yet.
     */
    private val STEP_SPRING = 1
    private val STEP_READ = STEP_SPRING + 1
    private val STEP_UPLOAD = STEP_READ + 1

    /**
     * Pause counter between channels: -1 skips the pause for the first channel, cutDown sets it to
     * 0, and doCheck then skips ticks until the counter reaches 5.
     */
    private var waitTime = -1


    /**
     * Acts on a parsed serial reply only while the current channel is in the read step. With the
     * light on, any nonzero lightResult counts as success. With the light off, channelResult 0 is
     * success and 1 to 6 are failures. Other values are ignored, which leaves the outcome to the
     * 8-tick timeout in doCheck.
     */
    private fun comDataBack(spring: String?, key: String?) {
        val springBean = ComParseData.parseSpring(spring, key)
        if (springBean != null) {
            LogView.setText("出货结果：" + springBean)
            if (currentStep == STEP_READ) {
                if (mLightStatu != 0) {//开灯
                    if (isFristReadLight) {//忽略第一次读取结果
                        isFristReadLight = false
                        return
                    }
                    if (springBean.lightResult != 0) {//成功
                        springSuccess()
                    }
                } else {//未开灯
                    when (springBean.channelResult) {
                        0 -> springSuccess()
                        1, 2, 3, 4, 5, 6 -> springFail(springBean.channelResult)
                    }
                }
            }
        }
    }

    /**
     * Moves to the next channel and clears per-channel state; setting waitTime to 0 starts the
     * pause before that channel.
     */
    private fun cutDown() {
        currentIndex++//当前下标下移
        currentStep = 0
        isReadResult = 0
        waitTime = 0
    }

    /**
     * Called once per tick with the tick count. For example, after a channel finishes, waitTime
     * goes from 0 to 5 over five ticks that return early, and the next channel is handled on the
     * sixth tick.
     */
    private fun doCheck(time: Int) {
        if (waitTime != -1 && waitTime < 5) {
            waitTime++
            return
        }
        if (mSpringList.size > currentIndex) {
            currentBean = mSpringList[currentIndex]//获取当前货道信息
            // Integer division of the channel number keys the a_2 lookups; for example, channel
            // 305 uses 3.
            val daoNo = currentBean.no / 100
            mLightStatu = a_2.c(daoNo)
            mChannelStatus = a_2.b(daoNo)
            mUseLock = a_2.d(daoNo) == 1

            mView?.showSpring(currentBean)
            mView?.showSpringMessage(
                App.instance.getString(R.string.spring_message, queryProduct(currentBean.no)?.chName ?: "", currentIndex + 1, totalCount))
            mView?.showSpring(currentBean)
            // The channel is opened only once. The step then moves to STEP_READ in the same tick,
            // so replies are accepted straight away.
            if (currentStep == 0) {//没有步骤，前往出货
                if (COMHelper.is427 && mLightStatu != 0) {//开灯时先读取一次出货结果
                    isFristReadLight = true
                    COMHelper.readSpring(currentBean.no.toString())
                }
                COMHelper.openChannel(currentBean.no.toString(), mLightStatu, mChannelStatus)
                currentStep = STEP_SPRING
                springTime = time
            }
            // A read request goes out on every tick until a reply or the timeout settles the
            // channel; cutDown puts isReadResult back to 0 for the next channel.
            if (isReadResult == 0) {//读取结果为0时，一直发送查询结果
                currentStep = STEP_READ
                COMHelper.readSpring(currentBean.no.toString())
                // This is an exact-tick match: a channel opened at tick 12 is judged at tick 20 if
                // nothing has settled it by then.
                if (time == springTime + 8) {//8秒后仍无结果
                    val configDevBean = prefHelper.getConfigDevBean()
                    if (configDevBean != null && configDevBean.isNoSerial) {//无串口时随机模拟结果
                        // Even draws fail with code 9 and odd draws succeed, so about half of the
                        // simulated channels fail.
                        if (Random().nextInt(10) % 2 == 0) {
                            springFail(9)
                        } else {
                            springSuccess()
                        }
                    } else {//无回复就是失败
                        springFail(9)
                    }
                }
            }
        } else {
            // Reached once every channel is settled; this branch then runs on every later tick.
            currentStep = STEP_UPLOAD
            val springCompleted = if (mSuccessDatas.size > 0) App.instance.getString(R.string.dispense_complete_take_away) else ""
            // Failure text listing the failed product names takes precedence. Otherwise the
            // completion text appears only if something succeeded, and the text is empty if
            // nothing did.
            val resultStr = if (mFailDatas.size > 0) App.instance.getString(R.string.pay_server_failure,
                mFailDatas.joinToString(", ") { gs -> queryProduct(gs.no)?.chName ?: "" }) else springCompleted
            mView?.showSpringResult(mFailDatas.size > 0, resultStr)
            if (!isServerReport) {//未收到服务器回执，继续上报出货结果
                // reportTime starts at 0, so reports go out at reportTime 0, 4 and 8. The third
                // report sets isServerReport, which ends the retries even without a receipt.
                if (reportTime % 4 == 0) {//4秒上报一次
                    if (mPayType == 0) {
                        MqttManager.publish(MessageUtil.putPayResult(mOrderNo ?: "", mSuccessDatas, mFailDatas), 2)
                    } else {
                        MqttManager.publish(
                            MessageUtil.putPayResultCoupon(mOrderNo, mPayType, mSuccessDatas, mFailDatas), 2)
                    }
                    reportCount++
                    if (reportCount == 3) {//上报3次没得到回复，标识服务器异常
                        isServerReport = true
                    }
                }
                reportTime++
            } else {
                // Counts ticks after reporting ends. With the lock in use and at least one
                // success, the lock opens at 1, 30 - endTimeSecond is shown, and the lock closes
                // at 31 before finishing. Otherwise onFinish waits until endTimeSecond reaches
                // mDurTime, which is the third tick for the default of 3.
                endTimeSecond++
                if (mUseLock && mSuccessDatas.size > 0) {
                    mView?.showSpringResult(mFailDatas.size > 0, App.instance.getString(R.string.lock, 30 - endTimeSecond))
                    if (endTimeSecond == 1) {
                        COMHelper.openLock()
                    }
                    if (endTimeSecond == 31) {
                        COMHelper.closeLock()
                    } else {
                        return
                    }
                } else if (endTimeSecond < mDurTime) {
                    return
                }
                mView?.onFinish()
            }
        }
    }

    /**
     * Watches for the server receipt tag; receiving it stops further result reports in doCheck.
     */
    private fun registerEvent() {
        addSubscribe(RxBus.toFlowable(EventBean::class.java)
                .f(RxUtil.rxSchedulerHelper())
                .N(object : CommonSubscriber<EventBean>(null) {
                    override fun onError(throwable: Throwable) {
                        super.onError(throwable)
                        // An error ends the subscription, so a new one is registered.
                        registerEvent()
                    }

                    override fun onNext(event: EventBean) {
                        if (event.eventId == EventEnum.MQTT_DATA) {
                            val tag = event.tag
                            if (tag == d_2.B()) {//收到服务器回执
                                isServerReport = true
                            }
                        }
                    }
                }))
    }

    /**
     * Serial failure codes 1 to 6 and timeout code 9 both end up in the same mFailDatas list.
     */
    private fun springFail(type: Int) {//出货失败
        isReadResult = 2
        mFailDatas.add(currentBean)
        cutDown()
    }

    private fun springSuccess() {//出货成功
        isReadResult = 1
        mSuccessDatas.add(currentBean)
        cutDown()
    }

    override fun attachView(view: ResultListContract.View) {
        super.attachView(view)
        // Serial data and bus events start flowing only after a view is attached; detachView
        // removes the serial listener again.
        EasySerial.onDataReceived(this)
        registerEvent()
    }

    override fun detachView() {
        super.detachView()
        EasySerial.removeOnDataReceived(this)
    }

    override fun onDataReceived(comPort: String?, recData: ByteArray?, size: Int) {
        // Forwards the port name and the HexCodec-encoded bytes (offset 0, length size) to
        // comDataBack.
        comDataBack(comPort, HexCodec.encode(recData, 0, size))
    }

    override fun queryProduct(ch: Int): Product? {
        return dbHelper.queryProduct(ch)
    }

    override fun setDurTime(durTime: Int) {
        this.mDurTime = durTime
    }

    /**
     * Appends the order's channels to mSpringList without clearing it first, then resets the index
     * and total count.
     */
    override fun setIntentData(aac: AAC) {
        mOrderNo = aac.orderNo
        mPayType = aac.payType
        for (ga in aac.chs) {
            mSpringList.add(ga)
        }
        currentIndex = 0//当前出货为第一个
        totalCount = mSpringList.size
    }

    override fun startTime(springTime: Int) {
        super.startTime(springTime)
        // Starts the tick loop that drives doCheck.
        addSubscribe(f_2.u(0, 1, TimeUnit.SECONDS)
                .f(RxUtil.rxSchedulerHelper())
                .N(object : CommonSubscriber<Long>(null) {
                    override fun onNext(aLong: Long) {
                        Logger.e("Vii", "ALONG=" + aLong)
                        // The value is converted to Int and used as the tick, which the springTime
                        // + 8 timeout match depends on.
                        doCheck(aLong.toInt())
                    }
                }))
    }
}
