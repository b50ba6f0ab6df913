/*
 * Binds one vend outcome row, showing the product name, the channel number and a status label. The
 * label's text and colour are green for success and red for failure. The product image loads with
 * a placeholder, and the divider is hidden under the last row.
 */
package vi.com.temon.ui.adapter

import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.syravio.temon_mainboard.R

import vi.com.temon.model.bean.VendResultItem

class VendResultAdapter : BaseQuickAdapter<VendResultItem, BaseViewHolder>(R.layout.item_vend_result, null) {
    override fun convert(helper: BaseViewHolder, item: VendResultItem) {
        helper.setText(R.id.mTvProductName, item.productName)
        helper.setText(R.id.mTvChannel, item.channel.no.toString())

        val statusView = helper.getView<TextView>(R.id.mTvStatus)
        statusView.setText(if (item.success) R.string.vend_success else R.string.vend_fail)
        statusView.setTextColor(
            ContextCompat.getColor(
                mContext,
                if (item.success) R.color.app_green else R.color.app_red
            )
        )

        val imageView = helper.getView<ImageView>(R.id.mImgVendProduct)
        // Glide shows the placeholder while loading, when the load fails and when imageUrl is
        // null.
        Glide.with(mContext)
            .load(item.imageUrl)
            .placeholder(R.drawable.temon_placerholder)
            .error(R.drawable.temon_placerholder)
            .fallback(R.drawable.temon_placerholder)
            .into(imageView)

        // The divider is visible on every row except the one at the last position, as counted when
        // this row is bound.
        helper.setGone(R.id.mViewDivider, helper.layoutPosition != itemCount - 1)
    }
}
