/*
 * Runs a once-per-second countdown for the lift screen and stores the LiftHigh in preferences.
 * startTime builds the timer; each tick reads the shared mPauseTime flag, advances mCurrentTime,
 * and sends the remaining seconds to the view as text.
 */
package unnamed

import com.syravio.temon_base.base.RxPresenter
import com.syravio.temon_base.helper.ext.async
import com.syravio.temon_base.helper.util.CommonSubscriber
import com.syravio.temon_set.contract.LiftContract
import com.syravio.temon_set.model.bean.LiftHigh
import com.syravio.temon_set.model.prefs.SetPreferencesHelper

import io.reactivex.Flowable
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

class TestLiftPresenter(
    private val prefHelper: SetPreferencesHelper
) : RxPresenter<LiftContract.View>(), LiftContract.Presenter {

    override var mCurrentTime: Int = 0
    override var mPauseTime: Boolean = false
    private var mCountdownTime: Int = 99

    /**
     * Held so a later startTime can cancel the running timer first.
     */
    private var timerDisposable: Disposable? = null

    override fun detachView() {
        super.detachView()
    }

    override fun getLiftBean(): LiftHigh? {
        return prefHelper.liftData
    }

    override fun setLiftBean(liftHigh: LiftHigh) {
        prefHelper.liftData = liftHigh
    }

    override fun startTime() {
        mCurrentTime = 0
        // Cancelling first keeps a restart from leaving a second interval counting the same field.
        unSubscribe(timerDisposable)
        addSubscribe(
            Flowable.interval(0, 1, TimeUnit.SECONDS)
                .async()
                .subscribeWith(object : CommonSubscriber<Long>(null) {
                    override fun onNext(t: Long) {
                        // Paused ticks change nothing, so the shown value freezes until mPauseTime
                        // is false.
                        if (mPauseTime) return
                        mCurrentTime++
                        val countDownTime = mCountdownTime - mCurrentTime
                        mView?.showTime(countDownTime.toString())
                        // Remaining is 99 minus mCurrentTime, so tick 99 shows 0 and calls
                        // onTimeOver; any later tick while the timer lives shows a negative value
                        // and calls it again.
                        if (countDownTime <= 0) {
                            mView?.onTimeOver()
                        }
                    }
                }).also { timerDisposable = it }
        )
    }
}
