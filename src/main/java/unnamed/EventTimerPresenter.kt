/*
 * Runs a one-second countdown shown on the attached EventView, and while a view is attached it
 * listens for EventBean posts on RxBus. attachView starts the bus subscription. startTime cancels
 * any running timer, resets elapsed and starts a new interval. Each tick that arrives while not
 * paused increments elapsed and shows the field duration minus elapsed. When that reaches zero,
 * the tick cancels the timer and calls onTimeOver. serialInfo is stored in preferences, not in the
 * presenter.
 */
package unnamed

import com.syravio.temon_base.base.RxPresenter
import com.syravio.temon_base.helper.util.CommonSubscriber
import com.syravio.temon_base.helper.util.RxBus
import com.syravio.temon_base.helper.util.RxUtil
import com.syravio.temon_base.model.bean.EventBean
import com.syravio.temon_base.model.bean.SerialInfo
import com.syravio.temon_base.model.db.DBHelper
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import com.syravio.temon_set.model.http.SettingHttpHelper
import com.syravio.temon_base.helper.ext.async
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

/**
 * 倒计时类
 */
class EventTimerPresenter(private val prefHelper: BasePreferencesHelper,
                          private val dbHelper: DBHelper, private val httpHelper: SettingHttpHelper) : RxPresenter<EventView>() {
    /**
     * Starting count shown by reset, and the base each tick subtracts elapsed from.
     */
    private var duration = 99
    var elapsed = 0
    /**
     * Holds the running interval so a later startTime, or reaching zero, can cancel it.
     */
    private var timerDisposable: Disposable? = null

    /**
     * While true, ticks still arrive but leave elapsed unchanged, so the count resumes from where
     * it stopped.
     */
    var paused = false

    /**
     * 配置信息: the auxiliary serial ports, read from and written to prefHelper.
     */
    var serialInfo: SerialInfo?
        get() = prefHelper.serialInfo
        set(value) {
            prefHelper.serialInfo = value
        }

    override fun attachView(view: EventView) {
        super.attachView(view)
        subscribeEvents()
    }

    fun subscribeEvents() {
        addSubscribe(RxBus.toFlowable(EventBean::class.java)
                .compose(RxUtil.rxSchedulerHelper())
                .subscribeWith(object : CommonSubscriber<EventBean>(null) {
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        // resubscribe so events keep arriving after an error
                        subscribeEvents()
                    }

                    override fun onNext(eventBean: EventBean) {
                    }
                }))
    }


    /**
     * 重置倒计时
     */
    fun reset() {
        elapsed = 0
        mView?.showTime("${duration}s")
    }

    override fun startTime(duration: Int) {
        super.startTime(duration)
        // Cancels the previous interval first; otherwise two intervals would both increment
        // elapsed, and the count would drop two per second.
        unSubscribe(timerDisposable)
        reset()
        val timer = Flowable.interval(1, 1, TimeUnit.SECONDS)
                .async()
                .subscribeWith(object : CommonSubscriber<Long>(null) {
                    override fun onNext(t: Long) {
                        if (!paused) {
                            // Example: after three unpaused ticks, elapsed is 3 and the view shows
                            // "96s" (99 - 3).
                            elapsed++
                            val countdown = this@EventTimerPresenter.duration - elapsed
                            mView?.showTime("${countdown}s")
                            // Cancelling here keeps the count from going below zero, so onTimeOver
                            // is called once per run.
                            if (countdown == 0) {
                                unSubscribe(timerDisposable)
                                mView?.onTimeOver()
                            }
                        }
                    }
                })
        // Saved so that cancellation in onNext and in the next startTime can reach this interval;
        // it is also given to addSubscribe with the presenter's other subscriptions.
        timerDisposable = timer
        addSubscribe(timer)
    }
}
