/*
 * Binds product rows for channel setup, showing the image, name, channel, formatted price,
 * capacity and stock. The count button is colored by comparing the current stock with the
 * product's margin. The add, minus and full buttons are registered as child clicks, which the host
 * handles by position.
 */
package com.syravio.temon_set.ui.adapter

import android.text.TextUtils
import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.syravio.temon_base.helper.util.DeviceUtil
import com.syravio.temon_base.model.bean.ProductEdit
import com.syravio.temon_base.widget.EffectColorButton
import com.syravio.temon_set.R
import unnamed.formatAmount
import unnamed.loadCroppedImage

class ChaSetAdapter : BaseQuickAdapter<ProductEdit, BaseViewHolder>(R.layout.item_chaset, null) {
    override fun convert(helper: BaseViewHolder, product: ProductEdit) {

        if (!TextUtils.isEmpty(product.pic)) {
            // Converts 8dp to pixels and passes it to the cropped-image loader.
            val rpx = DeviceUtil.dp2px(mContext, 8f)
            val mIvPic = helper.getView<ImageView>(R.id.mIvPic)
            mIvPic.loadCroppedImage(mContext, product.pic, rpx)
        } else {
            helper.setImageResource(R.id.mIvPic, R.mipmap.ic_pic_error)
        }
        helper.setText(R.id.tvName, product.name)
        helper.setText(R.id.tvChannel, product.ch.toString())

        helper.setText(R.id.tvPrice, product.price.formatAmount())
        helper.setText(R.id.tvCapacity, "容量：${product.capacity}")


        helper.setText(R.id.tvCount, "库存：${product.currentCount}")

        val mBtnCount = helper.getView<EffectColorButton>(R.id.mBtnCount)
        mBtnCount.text = product.currentCount.toString()

        // With a margin of 5, a count of 7 shows green, 3 shows red and 5 shows black.
        mBtnCount.setTextColor(
            if (product.currentCount > product.margin)
                mContext.resources.getColor(R.color.app_green)
            else if (product.currentCount < product.margin)
                mContext.resources.getColor(R.color.app_red)
            else
                mContext.resources.getColor(R.color.black_common)
        )

        // Each of these taps reaches the listener for child clicks that is set on the adapter.
        helper.addOnClickListener(R.id.mBtnAdd)
        helper.addOnClickListener(R.id.mBtnMin)
        helper.addOnClickListener(R.id.mBtnFull)

    }

}
