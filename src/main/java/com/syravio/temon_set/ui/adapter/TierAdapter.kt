/*
 * Shows each tier's label and highlights only the row at selectedPosition with the white_line
 * colour; all other rows are transparent. setSelectedPosition moves the highlight.
 */
package com.syravio.temon_set.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.syravio.temon_base.model.bean.ProductTier
import com.syravio.temon_set.R

class TierAdapter: BaseQuickAdapter<ProductTier, BaseViewHolder>(R.layout.item_tier, null)
{

    /**
     * Starts at 0, so the first row is highlighted before any selection is made.
     */
    private var selectedPosition: Int = 0

    public override fun convert(helper: BaseViewHolder, tier: ProductTier) {
        helper.setText(R.id.mTvTierName, tier.label)
        helper.itemView.setBackgroundColor(
            if(selectedPosition==helper.adapterPosition) mContext.resources.getColor(R.color.white_line)
            else mContext.resources.getColor(R.color.transparent))
    }

    fun setSelectedPosition(position: Int)
    {
        selectedPosition = position
        // A full refresh is needed because the previously highlighted row must also rebind to
        // clear its background.
        notifyDataSetChanged()
    }
}
