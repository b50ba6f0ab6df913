/*
 * Declares the lift timer screen's contract: the presenter stores a LiftHigh, exposes an
 * elapsed-seconds counter and a pause flag, and feeds time text to the view.
 */
package com.syravio.temon_set.contract

import com.syravio.temon_base.base.BasePresenter
import com.syravio.temon_base.base.BaseView
import com.syravio.temon_set.model.bean.LiftHigh

interface LiftContract {
    interface Presenter : BasePresenter<View> {
        fun setLiftBean(liftHigh: LiftHigh)
        fun getLiftBean(): LiftHigh?
        var mCurrentTime: Int
        var mPauseTime: Boolean
        fun startTime()
    }

    interface View : BaseView {
        /**
         * Both are marked override, so BaseView already declares them.
         */
        override fun showTime(time: String?)
        override fun onTimeOver()
    }
}
