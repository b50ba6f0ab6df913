/*
 * Holds a View contract that adds nothing to BaseView.
 */
package vi.com.temon.ui

import com.syravio.temon_base.base.BaseView

interface InputContract {

    interface View : BaseView {
    }

}
