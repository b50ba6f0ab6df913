/*
 * Binds each cart item to a goods row showing the name, price, count and cover image, and
 * registers the delete and add icons as child clicks for the adapter's owner to handle. The add
 * icon is disabled once the count reaches the item's maximum.
 */
package vi.com.temon.ui.adapter

import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.syravio.temon_base.helper.util.DeviceUtil
import unnamed.loadCroppedImage
import vi.com.temon.R
import vi.com.temon.model.bean.CartItem

class CartAdapter : BaseQuickAdapter<CartItem, BaseViewHolder>(R.layout.layout_goods_item,null) {
    public override fun convert(helper: BaseViewHolder, item: CartItem) {
        helper.addOnClickListener(R.id.mIvDel)
        helper.addOnClickListener(R.id.mIvAdd)
        helper.setText(R.id.mTvTitle, item.product.name)
        helper.setText(
            R.id.mTvPrice,
            helper.itemView.context.getString(R.string.yuan_price_format, item.product.price.toDouble() / 100)
        )
        helper.setText(R.id.mTvAmount, item.count.toString() + "")
        // Set on every bind because rows are reused, so a recycled row never keeps another item's
        // enabled state.
        helper.itemView.findViewById<View>(R.id.mIvAdd).isEnabled = item.count < item.maxCount
        val ivCover = helper.getView<ImageView>(R.id.mIvImage)
        // A null or empty picture falls back to the app logo; otherwise the image loads with a 4
        // dp value converted to pixels.
        if (!TextUtils.isEmpty(item.product.pic)) {
            ivCover.loadCroppedImage(
                mContext,
                item.product.pic,
                DeviceUtil.dp2px(mContext, 4F)
            )
        } else {
            ivCover.setImageResource(R.drawable.ic_logo)
        }
    }
}
