package com.syravio.temon_set.presenter

import com.syravio.temon_base.base.RxPresenter
import com.syravio.temon_base.helper.ext.async
import com.syravio.temon_set.contract.NetworkTestView
import com.syravio.temon_base.helper.util.CommonSubscriber
import io.reactivex.Flowable
import java.util.concurrent.TimeUnit

/**
 * Network test page: runs the settings pages' 99 s idle countdown (a touch restarts it, a paused
 * page does not count down).
 */
class NetworkTestPresenter : RxPresenter<NetworkTestView>() {

    private val countdownSeconds = 99
    private var elapsed = 0
    private var paused = false

    fun setPaused(paused: Boolean) {
        this.paused = paused
    }

    /** A touch restarts the countdown. */
    fun onUserTouch() {
        elapsed = 0
        mView?.showTime("${countdownSeconds - elapsed}s")
    }

    override fun startTime(time: Int) {
        super.startTime(time)
        onUserTouch()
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
