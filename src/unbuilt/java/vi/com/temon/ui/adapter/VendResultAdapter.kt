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
        helper.j(R.id.mTvProductName, item.productName)
        // The channel number is shown as plain digits.
        helper.j(R.id.mTvChannel, item.channel.no.toString())

        val statusView = helper.e<TextView>(R.id.mTvStatus)
        // Success picks both the label and its color, so the two always agree.
        statusView.setText(if (item.success) R.string.vend_success else R.string.vend_fail)
        statusView.setTextColor(
            ContextCompat.getColor(
                mContext,
                if (item.success) R.color.app_green else R.color.app_red
            )
        )

        val imageView = helper.e<ImageView>(R.id.mImgVendProduct)
        Glide.u(mContext)
            .t(item.imageUrl)
            .U(R.drawable.temon_placerholder)
            .h(R.drawable.temon_placerholder)
            .i(R.drawable.temon_placerholder)
            .u0(imageView)

        // The condition is false only for the row at itemCount - 1, so the last row has no
        // divider.
        helper.h(R.id.mViewDivider, helper.layoutPosition != itemCount - 1)
    }
}
