/*
 * Declares the dispensing-result presenter and view pair. The presenter takes the order data, a
 * linger duration and product lookups. The view shows the current channel, progress text, the
 * final result text with a failure flag, and a finish signal.
 */
package vi.com.temon.contract

import com.syravio.temon_base.base.BasePresenter
import com.syravio.temon_base.base.BaseView
import com.syravio.temon_base.model.bean.AAC
import com.syravio.temon_base.model.bean.Channel
import com.syravio.temon_base.model.bean.Product

interface ResultListContract {

    interface Presenter : BasePresenter<View> {

        fun setDurTime(durTime: Int)

        fun setIntentData(aac: AAC)

        fun queryProduct(ch: Int): Product?

    }

    interface View : BaseView {

        fun showSpring(channel: Channel)

        fun showSpringResult(failResult: Boolean, result: String?)

        fun showSpringMessage(message: String?)

        fun onFinish()

    }
}
