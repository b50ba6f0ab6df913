/*
 * Shows product name strings as list cells of a fixed height. The height comes from the screen
 * width, the configured column count and margin, and the configured product scale, multiplied by
 * the constructor's factor.
 */
package com.syravio.temon_set.ui.adapter

import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.syravio.temon_base.helper.util.DeviceUtil
import com.syravio.temon_base.model.bean.ConfigUI
import com.syravio.temon_set.R

class ProductModelAdapter(private val mUIBean: ConfigUI, private val mScale: Float) : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_product_model, null)
{
    public override fun convert(helper: BaseViewHolder, str: String)
    {
        helper.setText(R.id.tv_name, str)
        helper.setVisible(R.id.tv_cart_add, mUIBean.useShoppingCart)
        var width: Int = DeviceUtil.getWidth(mContext) - DeviceUtil.dp2px(mContext, mUIBean.margin.toFloat()) * (mUIBean.productCount - 1)
        width /= mUIBean.productCount
        val imgWidth = width
        val imgHeight = (imgWidth / mUIBean.productScale * mScale).toInt()
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imgHeight)
        helper.getView<ConstraintLayout>(R.id.layout_content).layoutParams = params
    }

}
