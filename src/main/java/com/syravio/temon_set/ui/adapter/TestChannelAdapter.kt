/*
 * Shows channel numbers as tappable buttons and highlights in orange the one passed to setTestCh.
 * Each button is registered as a child click target, so the owning screen receives the taps and
 * can call setTestCh with the chosen channel, which redraws the whole list.
 */
package com.syravio.temon_set.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.syravio.temon_base.widget.EffectColorButton
import com.syravio.temon_set.R

class TestChannelAdapter : BaseQuickAdapter<Int?, BaseViewHolder>(R.layout.item_lift_test) {
    /**
     * Starts at -1, so no row is highlighted before setTestCh is called, unless the data holds a
     * channel of -1.
     */
    private var mCh = -1
    override fun convert(helper: BaseViewHolder, channel: Int?) {
        val mTvCh: EffectColorButton = helper.getView(R.id.tv_text)
        // Pads to two digits: 7 shows as "07" and 12 as "12". A null channel shows as "00".
        mTvCh.setText(if ((channel ?: 0) >= 10) "$channel" else "0${channel ?: 0}")
        if (channel != null && mCh == channel) {
            mTvCh.setBgColor(
                intArrayOf(
                    mContext.resources.getColor(R.color.app_orange),
                    mContext.resources.getColor(R.color.white_hint)
                )
            )
        } else {
            mTvCh.setBgColor(
                intArrayOf(
                    mContext.resources.getColor(R.color.white),
                    mContext.resources.getColor(R.color.white_hint)
                )
            )
        }
        helper.addOnClickListener(R.id.tv_text)
    }

    fun setTestCh(mCh: Int) {
        this.mCh = mCh
        // Redraws every row because the previously highlighted position is not tracked.
        notifyDataSetChanged()
    }
}
