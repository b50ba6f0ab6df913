/*
 * Drives a configuration screen: it runs a one-second countdown whose remaining seconds are pushed
 * to the attached view, keeps an event-bus subscription, and passes configuration values to and
 * from the preferences helper. attachView sets up the bus subscription, while startTime resets the
 * count and then starts the ticker. mCurrentTime and mPauseTime are shared between the ticker
 * callback and outside callers, which can pause or reset the count while it runs.
 */
package com.syravio.temon_set.presenter

import com.syravio.temon_base.base.RxPresenter
import com.syravio.temon_base.helper.ext.async
import com.syravio.temon_base.helper.util.CommonSubscriber
import com.syravio.temon_base.helper.util.RxBus
import com.syravio.temon_base.helper.util.RxUtil
import com.syravio.temon_base.model.bean.ConfigInfoBean
import com.syravio.temon_base.model.bean.ConfigShowBean
import com.syravio.temon_base.model.bean.EventBean
import com.syravio.temon_base.model.bean.SerialInfo
import com.syravio.temon_base.model.db.DBHelper
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import com.syravio.temon_set.contract.ConfigContract
import com.syravio.temon_set.model.http.SettingHttpHelper
import io.reactivex.Flowable
import java.util.concurrent.TimeUnit

class ConfigPresenter(
    private val prefHelper: BasePreferencesHelper,
    private val dbHelper: DBHelper,
    private val httpHelper: SettingHttpHelper,
) : RxPresenter<ConfigContract.View>(), ConfigContract.Presenter {
    /**
     * Ticks counted since the last reset; the shown value is mCountdownTime minus this.
     */
    var mCurrentTime = 0
    var mPauseTime = false

    /**
     * Length of the countdown in seconds; with 99, the third tick shows 96s.
     */
    private var mCountdownTime = 99

    /**
     * Each attach calls registerEvent once, adding one more bus subscription.
     */
    override fun attachView(view: ConfigContract.View) {
        super.attachView(view)
        registerEvent()
    }

    /**
     * Resets before subscribing, so the view shows 99s at once and the first tick, one second
     * later, shows 98s.
     */
    override fun startTime(i: Int) {
        super.startTime(i)
        resetCountdown()
        val mObservable = Flowable.interval(1, 1, TimeUnit.SECONDS)
        // Subscribes only when async() returns a non-null stream, and the subscription goes
        // through addSubscribe.
        mObservable.async()?.let {
            addSubscribe(
                it.subscribeWith(
                    object : CommonSubscriber<Long>(null) {
                        override fun onNext(aLong: Long) {
                            // Ticks are ignored while mPauseTime is set. Resuming continues from
                            // the same mCurrentTime.
                            if (!mPauseTime) {
                                mCurrentTime++
                                val time = mCountdownTime - mCurrentTime
                                mView?.showTime("${time}s")
                                // This is reached on the 99th counted tick. onTimeOver fires only
                                // when time is exactly 0.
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
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    // Subscribes to the bus again after an error, so the subscription stays alive
                    // for the presenter's lifetime.
                    registerEvent()
                }
            })
        )
    }

    override fun setConfig() {
        // Records in preferences that configuration has been done.
        prefHelper.setConfig(true)
    }

    /**
     * Reads and writes go straight to prefHelper each time; the presenter keeps no copy.
     */
    override var configInfoBean: ConfigInfoBean?
        get() = prefHelper.configInfoBean
        set(value) {
            prefHelper.configInfoBean = value
        }

    override var serialInfo: SerialInfo?
        get() = prefHelper.serialInfo
        set(value) {
            prefHelper.serialInfo = value
        }

    /**
     * Same pass-through to prefHelper as the properties above.
     */
    override fun setConfigShowBean(configShowBean: ConfigShowBean) {
        prefHelper.setConfigShowBean(configShowBean)
    }

    override fun getConfigShowBean(): ConfigShowBean? = prefHelper.getConfigShowBean()

    /**
     * Also shows the full 99s right away, so a reset while paused updates the view before ticking
     * resumes.
     */
    fun resetCountdown() {
        // Restarts the count, so the next tick shows 98s.
        mCurrentTime = 0
        mView?.showTime("${mCountdownTime}s")
    }
}
