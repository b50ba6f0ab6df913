/*
 * Declares the product-detail presenter and view pair. The presenter exposes stored configuration,
 * UI settings and device data, and looks up the product for a channel number. The view receives a
 * QR-code bean, the order number of a completed payment, and a product error signal.
 */
package vi.com.temon.contract

import com.syravio.temon_base.base.BasePresenter
import com.syravio.temon_base.base.BaseView
import com.syravio.temon_base.model.bean.AAB
import com.syravio.temon_base.model.bean.ConfigInfoBean
import com.syravio.temon_base.model.bean.ConfigShowBean
import com.syravio.temon_base.model.bean.ConfigUI
import com.syravio.temon_base.model.bean.DeviceBean
import com.syravio.temon_base.model.bean.Product

interface ProDetailContract {

    interface Presenter : BasePresenter<View> {

        var configInfoBean: ConfigInfoBean?

        var configUI: ConfigUI?

        fun queryProduct(ch: Int): Product?

        fun getConfigShowBean(): ConfigShowBean?

        fun getDeviceBean(): DeviceBean?
    }

    interface View : BaseView {

        fun setQRCode(aab: AAB)

        fun onPayBack(orderNo: String)

        fun productMarginError()
    }
}
