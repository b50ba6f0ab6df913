/*
 * Fragment that shows the device's QR image; it takes a ProductPresenter from Koin and implements
 * ProductView, but leaves the product, ad, zip-product and UI-update callbacks empty. On setup it
 * runs updateUI, then shows the presenter's current device, then initClick, so the QR is drawn as
 * soon as the view is ready.
 */
package vi.com.temon.ui

import android.view.LayoutInflater
import android.view.ViewGroup

import com.syravio.temon_base.base.BaseFragment
import com.syravio.temon_base.model.bean.ADBean
import com.syravio.temon_base.model.bean.DeviceBean
import com.syravio.temon_base.model.bean.Product

import org.koin.core.component.inject

import unnamed.ProductPresenter
import unnamed.ProductView
import unnamed.loadImage

import vi.com.temon.databinding.FragmentQrBinding
import vi.com.temon.model.bean.ProductZipBean

class QrFragment :
    BaseFragment<ProductView, ProductPresenter, FragmentQrBinding>(), ProductView {
    /**
     * Resolved by Koin on the first access of presenter, not at construction.
     */
    override val presenter: ProductPresenter by inject()
    private fun initClick() {
    }

    override fun updateProduct(product: Product?) {
    }

    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): FragmentQrBinding {
        // The root is not attached here; the fragment framework adds the returned view to the
        // container.
        return FragmentQrBinding.inflate(inflater, container, false)
    }

    override fun initEventAndData() {
        updateUI()
        showDeviceData(mPresenter.getDevice())
        initClick()
    }

    override fun updateUI() {
    }

    override fun showAds(ads: List<ADBean>?) {

    }

    override fun showZipProducts(productZipBeans: List<ProductZipBean>) {

    }

    override fun showDeviceData(device: DeviceBean?) {
        // A null device gives a null qr, and that null is passed straight to loadImage.
        binding.mIvPageQr.loadImage(requireContext(), device?.qr)
    }

    override fun onVendStarted() {
        super.onVendStarted()
    }
}
