/*
 * Binds each LogRecordBean to an item_record row in a list, showing its formatted time,
 * temperature, signal and details, with alternating row backgrounds.
 */
package com.syravio.temon_set.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.syravio.temon_base.model.bean.LogRecordBean
import com.syravio.temon_set.R

class LogRecordAdapter() :
    BaseQuickAdapter<LogRecordBean, BaseViewHolder>(R.layout.item_record, null) {
    override fun convert(helper: BaseViewHolder, recordBean: LogRecordBean) {
        recordBean.run {
            // Stripes rows by layout position: even rows such as 0 and 2 are transparent, and odd
            // rows such as 1 and 3 use black_line.
            helper.setBackgroundColor(
                R.id.layout_bg, if (helper.layoutPosition % 2 == 0) {
                    mContext.resources.getColor(R.color.transparent)
                } else {
                    mContext.resources.getColor(R.color.black_line)
                }
            )
            helper.setText(R.id.mTvTime, this.parseTime())
            helper.setText(R.id.mTvTemp, this.temp)
            // The signal is converted to a string before it is set as text.
            helper.setText(R.id.mTvSignal, this.signal.toString())
            helper.setText(R.id.mTvDetail, this.details)
        }
    }
}
