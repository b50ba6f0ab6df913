/*
 * Binds one cart row, showing the product name, the unit price, the count and a thumbnail. Both
 * count buttons are registered as child clicks, so taps on them reach the adapter's item-child
 * click listener rather than the row's own click listener.
 */
package vi.com.temon.ui.adapter

import android.text.TextUtils
import android.view.View
import android.widget.ImageView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.syravio.temon_base.helper.util.DeviceUtil
import com.syravio.temon_mainboard.R

import unnamed.loadCroppedImage

import vi.com.temon.model.bean.CartItem

class BottomAdCartAdapter : BaseQuickAdapter<CartItem, BaseViewHolder>(R.layout.item_bottom_ad_cart, null) {
    override fun convert(helper: BaseViewHolder, item: CartItem) {
        helper.addOnClickListener(R.id.mBtnCartMinus)
        helper.addOnClickListener(R.id.mBtnCartPlus)
        helper.setText(R.id.mTvCartName, item.product.name)
        // Price is held in hundredths and formatted as a decimal, e.g. 350 becomes 3.5 for the
        // price_unit string.
        helper.setText(R.id.mTvCartPrice, helper.itemView.context.getString(R.string.price_unit, item.product.price / 100.0))
        helper.setText(R.id.mTvCartCount, item.count.toString())

        // The plus button turns off once the count reaches maxCount, e.g. at 3 of 3.
        helper.getView<View>(R.id.mBtnCartPlus).isEnabled = item.count < item.maxCount

        val imageView = helper.getView<ImageView>(R.id.mIvCartProduct)
        if (!TextUtils.isEmpty(item.product.pic))
            imageView.loadCroppedImage(mContext, item.product.pic, DeviceUtil.dp2px(mContext, 4f))
        else imageView.setImageResource(R.drawable.temon_placerholder)
    }
}
