/*
 * Shows each channel number as a button and highlights the one that matches `mCh`, the channel
 * under test. Taps are reported through the adapter's child-click listener. `setTestCh` moves the
 * highlight and rebinds every row.
 */
package com.syravio.temon_set.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.syravio.temon_base.widget.EffectColorButton
import com.syravio.temon_set.R

class ChaTestAdapter : BaseQuickAdapter<Int, BaseViewHolder>(R.layout.item_chatest, null) {
    /**
     * Starts at 0, so a row is highlighted only if channel 0 is in the list.
     */
    private var mCh: Int = 0
    override fun convert(helper: BaseViewHolder, item: Int) {

        val mTvText = helper.getView<EffectColorButton>(R.id.tv_text)
        mTvText.text = item.toString()

        // Highlight the channel currently under test
        if (item != null && mCh == item) {
            mTvText.setBgColor(
                intArrayOf(
                    mContext.resources.getColor(R.color.app_green),
                    mContext.resources.getColor(R.color.white_hint)
                )
            )
        } else {
            mTvText.setBgColor(
                intArrayOf(
                    mContext.resources.getColor(R.color.white),
                    mContext.resources.getColor(R.color.white_hint)
                )
            )
        }

        val position = (item ?: 0) % 100

        mTvText.setTextColor(mContext.resources.getColor(R.color.black_common))

        helper.addOnClickListener(R.id.tv_text)

    }

    fun setTestCh(ch: Int) {
        mCh = ch
        // Rebinds every row, because both the previously and the newly highlighted rows must be
        // redrawn.
        notifyDataSetChanged()
    }

}
