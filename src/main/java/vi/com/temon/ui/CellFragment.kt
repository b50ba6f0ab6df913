/*
 * Channel entry screen: confirming on the number pad submits the typed channel, which the
 * presenter resolves to a Product. A product with positive margin opens the pay route with its ch
 * value unless demo mode is on; otherwise a toast reports an empty channel. The ProductView
 * callbacks have empty bodies, so initEventAndData in effect only hooks up the pad.
 */
package vi.com.temon.ui

import android.view.LayoutInflater
import android.view.ViewGroup

import com.alibaba.android.arouter.launcher.ARouter
import com.syravio.temon_base.base.BaseFragment
import com.syravio.temon_base.model.bean.ADBean
import com.syravio.temon_base.model.bean.DeviceBean
import com.syravio.temon_base.model.bean.Product

import org.koin.core.component.inject

import unnamed.ProductPresenter
import unnamed.ProductView
import unnamed.isBlankInput
import unnamed.showFragmentResToast as showResToast

import vi.com.temon.R
import vi.com.temon.databinding.FragmentCellBinding
import vi.com.temon.model.bean.ProductZipBean
import vi.com.temon.router.ARouterPath

class CellFragment : BaseFragment<ProductView, ProductPresenter, FragmentCellBinding>(),
    ProductView {

    override val presenter: ProductPresenter by inject()

    override fun getViewBinding(
        inflater: LayoutInflater, container: ViewGroup?
    ): FragmentCellBinding {
        return FragmentCellBinding.inflate(inflater, container, false)
    }

    override fun updateUI() {
    }

    override fun showDeviceData(d: DeviceBean?) {
    }

    override fun showAds(ads: List<ADBean>?) {
    }

    override fun showZipProducts(productZipBeans: List<ProductZipBean>) {
    }

    override fun updateProduct(product: Product?) {
    }

    override fun initEventAndData() {
        updateUI()
        showDeviceData(mPresenter.getDevice())
        initClick()
    }

    private fun initClick() {
        binding.mChannelNumberPad.setOnConfirmListener { input ->
            submitChannel(input)
        }
    }

    private fun submitChannel(sourceString: String) {
        // Blank input shows a prompt and returns before the pad is cleared, so the text stays.
        if (sourceString.isBlankInput()) {
            showResToast(R.string.cell_input_channel)
            return
        }

        val p: Product? = mPresenter.findProductByChannel(sourceString)

        // A missing product and one with a margin of 0 or less both lead to the empty-channel
        // toast.
        if (p != null && p.margin > 0) {
            if (mPresenter.isDemoMode()) {
                // Returning here also skips clearInput, so in demo mode the entry stays on the
                // pad.
                return
            }

            ARouter.getInstance()
                .build(ARouterPath.MAIN_PAY)
                .withInt("ch", p.ch)
                .navigation(activity)
        } else {
            showResToast(R.string.cell_channel_empty)
        }

        // 清空输入框
        binding.mChannelNumberPad.clearInput()
    }
}
