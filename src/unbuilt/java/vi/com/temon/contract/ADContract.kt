/*
 * Advertising MVP pair: the view shows an ad list, which may be null, and the presenter exposes a
 * nullable device bean.
 */
package vi.com.temon.contract

import com.syravio.temon_base.base.BasePresenter
import com.syravio.temon_base.base.BaseView
import com.syravio.temon_base.model.bean.ADBean
import com.syravio.temon_base.model.bean.DeviceBean

// 广告契约
interface ADContract {

    interface View : BaseView {
        fun showAds(list: List<ADBean>?)
    }

    interface Presenter : BasePresenter<View> {
        fun getDeviceBean(): DeviceBean?
    }
}
