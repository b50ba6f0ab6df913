/*
 * Implements UIConfigContract.Presenter: ConfigUI is read from and written to the preferences
 * helper, and a countdown driven by a one-second Flowable interval reports the remaining seconds
 * to the view. The countdown's state lives in mCurrentTime and mPauseTime. startTime resets it,
 * and each unpaused tick then advances it until the view is told the time is over.
 */
package com.syravio.temon_set.presenter

import com.syravio.temon_base.base.RxPresenter
import com.syravio.temon_base.helper.ext.async
import com.syravio.temon_base.helper.util.CommonSubscriber
import com.syravio.temon_base.model.bean.ConfigUI
import com.syravio.temon_base.model.db.DBHelper
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import com.syravio.temon_set.contract.UIConfigContract
import com.syravio.temon_set.model.http.SettingHttpHelper
import io.reactivex.Flowable
import java.util.concurrent.TimeUnit

class UIConfigPresenter( private val prefHelper: BasePreferencesHelper,
                         private val dbHelper: DBHelper,
                         private val httpHelper: SettingHttpHelper) : RxPresenter<UIConfigContract.View>(), UIConfigContract.Presenter {

    /**
     * The countdown's starting value in seconds; the view shows this value minus mCurrentTime.
     */
    private var mCountdownTime = 99
    var mCurrentTime = 0
    /**
     * While true, ticks neither count nor update the view.
     */
    var mPauseTime = false

    override fun getConfigUI(): ConfigUI? {
        return prefHelper.configUI
    }

    override fun setConfigUI(value: ConfigUI?) {
        prefHelper.configUI = value
    }

    fun resetCountdown() {
        mCurrentTime = 0
        mView?.showTime( "${mCountdownTime}s")
    }

    override fun startTime(time: Int) {
        super.startTime(time)
        resetCountdown()
        val i = Flowable.interval(1, 1, TimeUnit.SECONDS);
        addSubscribe(
            i.async()
                .subscribeWith(object : CommonSubscriber<Long>(null) {
                    override fun onNext(t: Long) {
                        if (!mPauseTime) {
                            mCurrentTime += 1
                            // After 99 unpaused ticks, 99 - 99 = 0 shows "0s" and onTimeOver is
                            // called.
                            val result = mCountdownTime - mCurrentTime
                            mView?.showTime( "${result}s")
                            if (result == 0) {
                                mView?.onTimeOver()
                            }
                        }
                    }
                })
        )
    }
}
