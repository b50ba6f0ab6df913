// Stand-in for BaseRecyclerViewAdapterHelper 2.x (com.github.CymChad:BaseRecyclerViewAdapterHelper), not served:
// an adapter whose rows pick their layout by MultiItemEntity.getItemType().
package com.chad.library.adapter.base

import android.util.SparseIntArray
import com.chad.library.adapter.base.entity.MultiItemEntity

abstract class BaseMultiItemQuickAdapter<T : MultiItemEntity, K : BaseViewHolder>(data: List<T>?) :
    BaseQuickAdapter<T, K>(data) {
    private val layouts = SparseIntArray()

    protected fun addItemType(type: Int, layoutResId: Int) {
        layouts.put(type, layoutResId)
    }

    override fun getDefItemViewType(position: Int): Int = getItem(position)?.getItemType() ?: -255

    override fun getLayoutId(viewType: Int): Int {
        val id = layouts.get(viewType, 0)
        check(id != 0) { "no layout added for item type $viewType" }
        return id
    }
}
