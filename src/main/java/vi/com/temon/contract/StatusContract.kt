/*
 * Pairs a presenter with a view that can be told an integer error status.
 */
package vi.com.temon.contract

import com.syravio.temon_base.base.BasePresenter
import com.syravio.temon_base.base.BaseView

interface StatusContract {

    interface Presenter : BasePresenter<View>

    interface View : BaseView {

        fun setErrorStatus(status: Int)

    }
}
