/*
 * Tip screen MVP pair: the presenter starts a timer; the view shows the seconds left, opens the
 * device, or restarts the app or serial link.
 */
package vi.com.temon.contract

import com.syravio.temon_base.base.BasePresenter
import com.syravio.temon_base.base.BaseView

// 提示页契约
interface TipContract {

    interface View : BaseView {
        fun onRestartApp(pkg: String)
        fun onRestartSerial()
        fun showTime(secondsLeft: Long)
        fun deviceOpen()
    }

    interface Presenter : BasePresenter<View> {
        fun startTime()
    }
}
