package com.syravio.temon_set.ui.contract

import com.syravio.temon_base.base.RxPresenter
import com.syravio.temon_base.helper.ext.async
import com.syravio.temon_base.helper.util.CommonSubscriber
import com.syravio.temon_base.model.bean.ConfigInfoBean
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import io.reactivex.Flowable
import java.util.concurrent.TimeUnit

/**
 * Custom-function settings: reads and saves the stored ConfigInfoBean and runs the settings
 * pages' 99 s idle countdown (a touch restarts it, a paused page does not count down).
 */
class CustomFuncSetPresenter(private val prefHelper: BasePreferencesHelper) : RxPresenter<CustomFuncSetView>() {

    private val countdownSeconds = 99
    private var elapsed = 0
    private var paused = false

    val configInfo: ConfigInfoBean?
        get() = prefHelper.configInfoBean

    fun saveConfig(config: ConfigInfoBean?) {
        prefHelper.configInfoBean = config
    }

    fun setPaused(paused: Boolean) {
        this.paused = paused
    }

    fun onUserInteraction() {
        elapsed = 0
        mView?.showTime("${countdownSeconds}s")
    }

    override fun startTime(time: Int) {
        super.startTime(time)
        onUserInteraction()
        addSubscribe(Flowable.interval(1, 1, TimeUnit.SECONDS)
            .async()
            .subscribeWith(object : CommonSubscriber<Long>(null) {
                override fun onNext(t: Long) {
                    if (paused) return
                    elapsed++
                    val left = countdownSeconds - elapsed
                    mView?.showTime("${left}s")
                    if (left == 0) mView?.onTimeOver()
                }
            }))
    }
}
