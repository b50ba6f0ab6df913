/*
 * Drives a countdown screen and keeps its stored configuration current. Once a view attaches,
 * RxBus events are watched: MQTT data tagged as config is parsed with Gson, its QR code status is
 * written into the config held in preferences, and the view is told to refresh. Separately,
 * startTime runs a one-second ticker that shows the seconds left from 99 and signals the view when
 * the count reaches zero.
 */
package unnamed

import com.google.gson.Gson
import com.syravio.temon_base.base.RxPresenter
import com.syravio.temon_base.helper.util.CommonSubscriber
import com.syravio.temon_base.helper.util.RxBus
import com.syravio.temon_base.helper.util.RxUtil
import com.syravio.temon_base.model.bean.CONFIG
import com.syravio.temon_base.model.bean.ConfigInfoBean
import com.syravio.temon_base.model.bean.EventBean
import com.syravio.temon_base.model.bean.EventEnum
import com.syravio.temon_base.model.db.DBHelper
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import com.syravio.temon_set.model.http.SettingHttpHelper
import com.syravio.temon_base.helper.ext.async
import io.reactivex.Flowable
import java.util.concurrent.TimeUnit

class CountdownConfigPresenter constructor(
    private val prefHelper: BasePreferencesHelper,
    val dbHelper: DBHelper,
    val httpHelper: SettingHttpHelper
) :
    RxPresenter<CountdownConfigView>() {

    /**
     * Reads and writes go straight through to the preferences helper, so there is no cached copy
     * to keep in sync.
     */
    var configInfo: ConfigInfoBean?
        get() = prefHelper.configInfoBean
        set(value) {
            prefHelper.configInfoBean = value
        }

    override fun attachView(view: CountdownConfigView) {
        super.attachView(view)
        // This runs on every attach, so each attach adds one more bus subscription through
        // addSubscribe.
        subscribeEvents()
    }

    /**
     * 订阅RxBus事件
     */
    private fun subscribeEvents() {
        addSubscribe(
            RxBus.toFlowable(EventBean::class.java)
                .compose(RxUtil.rxSchedulerHelper())
                .subscribeWith(object : CommonSubscriber<EventBean>(null) {
                    override fun onNext(eventBean: EventBean) {
                        when (eventBean.eventId) {
                            EventEnum.MQTT_DATA -> {
                                val data = eventBean.`object` as String
                                when (eventBean.tag) {
                                    ProtocolTags.tagConfig -> {  //tag：配置的相关信息
                                        val resultConfig = Gson().fromJson(data, CONFIG::class.java)//获取配置的信息
                                        //赋值配置信息，并存到本地
                                        prefHelper.configInfoBean =
                                            prefHelper.configInfoBean?.apply {
                                                // When no config is stored yet, the safe call skips
                                                // this block and null is written back, so only an
                                                // existing bean picks up the pushed qrCodeStatus.
                                                qrCodeType = resultConfig.qrCodeStatus
                                            }
                                        //通知view配置信息的更新
                                        mView?.updateConfig()
                                    }
                                }
                            }
                            else -> {
                            }
                        }
                    }

                    // An errored subscriber gets no further events, so a fresh subscription
                    // replaces it to keep config updates arriving.
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        //重新订阅事件
                        subscribeEvents()
                    }
                })
        )
    }

    /**
     * 倒计时的相关方法
     */
    var stopped = false
    /**
     * Counts the ticks since the last reset; setting stopped pauses the counting without
     * cancelling the timer.
     */
    var elapsedSecond = 0
    /**
     * The countdown's start value in seconds.
     */
    private var leftTime = 99

    fun reset() {
        elapsedSecond = 0
        mView?.showTime("${leftTime}s")
    }

    override fun startTime(second: Int) {
        super.startTime(second)
        // Resetting first makes the view show "99s" at once, because the interval's first tick
        // only comes one second later.
        reset()
        //间隔一秒发送一次事件
        val timerFlowable = Flowable.interval(1, 1, TimeUnit.SECONDS)
            .async()
        addSubscribe(
            timerFlowable.subscribeWith(object : CommonSubscriber<Long>(null) {
                override fun onNext(aLong: Long) {
                    //未停止时累加已用秒数并显示剩余时间, 归零时通知view超时
                    if (!stopped) {
                        ++elapsedSecond
                        // For example, after 1 tick temp is 98 and "98s" shows; on the 99th tick
                        // temp reaches 0 and onTimeOver fires at that tick.
                        val temp = leftTime - elapsedSecond
                        mView?.showTime("${temp}s")
                        if (temp == 0) {
                            mView?.onTimeOver()
                        }
                    }
                }
            })
        )
    }
}
