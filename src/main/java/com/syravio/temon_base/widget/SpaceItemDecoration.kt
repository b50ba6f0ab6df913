/*
 * Gives each RecyclerView grid item right and bottom spacing of a fixed dp size converted to
 * pixels. Items in the first row also get top spacing, and items in the first column get left
 * spacing, so outer edges match the inner gaps. The column count defaults to 8 and has to match
 * the layout's span count.
 */
package com.syravio.temon_base.widget

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.syravio.temon_base.helper.util.DeviceUtil

/**
 * desc ： recyclerView 间距
 */
class SpaceItemDecoration : RecyclerView.ItemDecoration {

    private var mSpace = 0
    
    /**
     * 总列数，默认为8列
     */
    private var clumnCount = 8

    constructor(context: Context, space: Int) {
        mSpace = DeviceUtil.dp2px(context, space.toFloat())
    }
    
    /**
     * 构造函数，支持自定义列数
     * @param context 上下文
     * @param space 间距大小(dp)
     * @param clumnCount 列数
     */
    constructor(context: Context, space: Int, clumnCount: Int) {
        mSpace = DeviceUtil.dp2px(context, space.toFloat())
        this.clumnCount = clumnCount
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        outRect.bottom = mSpace
        outRect.right = mSpace
        //第一行
        if (parent.getChildAdapterPosition(view) < clumnCount) {
            outRect.top = mSpace
        }
        // 第一列
        if (parent.getChildAdapterPosition(view) % clumnCount == 0) {
            outRect.left = mSpace
        }
    }
}
