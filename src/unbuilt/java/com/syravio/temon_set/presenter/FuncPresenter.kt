/*
 * Drives a function settings screen with the same once-per-second countdown from 99 seconds, held
 * back only by mPauseTime. It listens on the event bus for MQTT data carrying the config tag and
 * parses the payload as JSON into CONFIG. It copies qrCodeStatus into the stored config's
 * qrCodeType, saves the config back and tells the view to refresh. Reading and writing the stored
 * config go straight to the preferences helper.
 */
package com.syravio.temon_set.presenter

import com.google.gson.Gson
import com.syravio.temon_base.base.RxPresenter
import com.syravio.temon_base.helper.ext.async
import com.syravio.temon_base.helper.util.CommonSubscriber
import com.syravio.temon_base.helper.util.RxBus
import com.syravio.temon_base.helper.util.RxUtil
import com.syravio.temon_base.model.bean.CONFIG
import com.syravio.temon_base.model.bean.ConfigInfoBean
import com.syravio.temon_base.model.bean.EventBean
import com.syravio.temon_base.model.bean.EventEnum
import com.syravio.temon_base.model.db.DBHelper
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import com.syravio.temon_set.contract.FuncContract
import com.syravio.temon_set.model.http.SettingHttpHelper
import common.MqttTag
import io.reactivex.Flowable
import java.util.concurrent.TimeUnit

class FuncPresenter(
    private val prefHelper: BasePreferencesHelper,
    private val dbHelper: DBHelper,
    private val httpHelper: SettingHttpHelper,
) : RxPresenter<FuncContract.View>(), FuncContract.Presenter {
    /**
     * Ticks since the last reset; the view shows 99 minus this.
     */
    var mCurrentTime = 0
    /**
     * While true, ticks are ignored and the countdown freezes; nothing in this class sets it.
     */
    var mPauseTime = false


    private var mCountdownTime = 99

    override fun attachView(view: FuncContract.View) {
        super.attachView(view)
        registerEvent()
    }

    override fun startTime(i: Int) {
        super.startTime(i)
        // Shows the full value first so that the view starts at "99s" before the first tick.
        resetCountdown()
        val mObservable = Flowable.interval(1, 1, TimeUnit.SECONDS)
        mObservable.async()?.let {
            addSubscribe(
                it.subscribeWith(
                    object : CommonSubscriber<Long>(null) {
                        override fun onNext(aLong: Long) {
                            if (!mPauseTime) {
                                mCurrentTime++
                                val time = mCountdownTime - mCurrentTime
                                mView?.showTime("${time}s")
                                // Reached after 99 unpaused ticks.
                                if (time == 0) {
                                    // 倒计时完成
                                    mView?.onTimeOver()
                                }
                            }
                        }
                    })
            )
        }
    }


    private fun registerEvent() {
        addSubscribe(RxBus.toFlowable(EventBean::class.java)
            .compose(RxUtil.rxSchedulerHelper())
            .subscribeWith(object : CommonSubscriber<EventBean>(null) {
                override fun onNext(eventBean: EventBean) {
                    when (eventBean.eventId) {
                        EventEnum.MQTT_DATA -> {
                            // For MQTT data, the payload is taken as a JSON string and parsed only
                            // when the tag marks it as config.
                            val str = eventBean.`object` as String
                            if (eventBean.tag == MqttTag.configTag()) {
                                val configJsonBean = Gson().fromJson(str, CONFIG::class.java)
                                // 保存配置数据
                                val config = prefHelper.getConfigInfoBean()
                                config?.qrCodeType = configJsonBean.qrCodeStatus

                                prefHelper.setConfigInfoBean(config)

                                mView?.updateConfig()
                            }
                        }
                    }
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    // Subscribes again so that config updates keep arriving after an error ends
                    // this subscription.
                    registerEvent()
                }
            })
        )
    }


    override fun setConfigInfoBean(value: ConfigInfoBean?) {
        prefHelper.setConfigInfoBean(value)
    }

    override fun getConfigInfoBean(): ConfigInfoBean? = prefHelper.getConfigInfoBean()


    /**
     * Sets elapsed ticks back to zero and shows the full countdown.
     */
    fun resetCountdown() {
        mCurrentTime = 0
        mView?.showTime("${mCountdownTime}s")
    }
}
