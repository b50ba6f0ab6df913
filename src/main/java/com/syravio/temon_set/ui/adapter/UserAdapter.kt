/*
 * Shows users as alternating striped rows with the time, name and a masked password, and registers
 * the edit and delete views so the adapter's child-click listener gets their taps.
 */
package com.syravio.temon_set.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.syravio.temon_base.model.bean.UserBean
import com.syravio.temon_set.R

class UserAdapter: BaseQuickAdapter<UserBean?, BaseViewHolder>(R.layout.item_user_list, null)
{
    public override fun convert(helper: BaseViewHolder, bean: UserBean?) {
        // Rows at even adapter positions are transparent and rows at odd positions use white_line.
        helper.setBackgroundColor(
            R.id.layout_bg,
            if (helper.adapterPosition % 2 == 0)
                mContext.resources.getColor(R.color.transparent)
            else
                mContext.resources.getColor(R.color.white_line)
        )
        helper.setText(R.id.mTvTime, bean?.parseTime())
        helper.setText(R.id.mTvName, bean?.name)
        // Any non-empty password shows as six asterisks whatever its length; a null bean or an
        // empty password shows blank.
        helper.setText(R.id.mTvPwd, if(bean?.pwd.isNullOrEmpty()) "" else "******")
        helper.addOnClickListener(R.id.mTvEdit)
        helper.addOnClickListener(R.id.mTvDelete)
    }
}
