package unnamed

import com.syravio.temon_base.base.BaseView
import com.syravio.temon_base.model.bean.ADBean
import com.syravio.temon_base.model.bean.DeviceBean
import com.syravio.temon_base.model.bean.Product
import vi.com.temon.model.bean.ProductZipBean

/**
 * View of the product-list presenter (unnamed.ProductPresenter), written from the selling templates
 * that implement it (Product, BottomAdProduct, Cell, Qr fragments).
 */
interface ProductView : BaseView {
    fun updateUI()
    fun showDeviceData(device: DeviceBean?)
    fun showAds(ads: List<ADBean>?)
    fun showZipProducts(productZipBeans: List<ProductZipBean>)
    fun updateProduct(product: Product?)

    /** A vend has started on the terminal; templates with a cart clear it. */
    fun onVendStarted() {}
}
