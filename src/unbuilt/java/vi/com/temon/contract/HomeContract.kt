/*
 * Home screen MVP pair: the presenter exposes device, company, ad, phone, QR and product data,
 * plus test-mode and order-record operations; the view renders products, ads, voice state and
 * payment results.
 */
package vi.com.temon.contract

import com.syravio.temon_base.base.BasePresenter
import com.syravio.temon_base.base.BaseView
import com.syravio.temon_base.model.bean.AAC
import com.syravio.temon_base.model.bean.DeviceBean
import com.syravio.temon_base.model.bean.Product

// 首页契约
interface HomeContract {

    interface View : BaseView {
        fun showDeviceData(deviceBean: DeviceBean?)
        fun showProducts(list: List<Product>)
        fun updateADPicture(url: String?)
        fun updateProduct(product: Product?)
        fun onVoiceChange(voice: Boolean)
        fun onPayBack(aac: AAC, product: Product?)
    }

    interface Presenter : BasePresenter<View> {
        fun getCompany(): String?
        fun getProduct()
        fun getDeviceBean(): DeviceBean?
        fun getAdPicture(): String?
        fun getPhone(): String?
        fun queryProduct(ch: Int): Product?
        fun isShowAD(): Int
        fun isShowQRCode(): Boolean
        fun getLiftType(): Int
        fun isTestModel(): Boolean
        /**
         * Writes the same test-mode flag that isTestModel reads.
         */
        fun setTestModel(testModel: Boolean)
        fun getQrCode(): String?
        fun addRestOrder(aac: AAC)
        fun removeOverTimeRecord()
    }
}
