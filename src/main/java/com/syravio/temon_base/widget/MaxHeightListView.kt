/*
 * A ListView that limits its measured height to a `maxHeight` read from XML. The limit defaults to
 * 500 px.
 */
package com.syravio.temon_base.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ListView
import com.syravio.temon_base.R

class MaxHeightListView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.listViewStyle
) : ListView(context, attrs, defStyleAttr) {

    private var mMaxHeight = 500f


    init {
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightListView, defStyleAttr, 0)
            try {
                val n = a.indexCount
                for (i in 0 until n) {
                    val attr = a.getIndex(i)
                    when (attr) {
                        // `getDimension` returns pixels, so a dp value in XML is converted using
                        // the screen density.
                        R.styleable.MaxHeightListView_maxHeight -> mMaxHeight = a.getDimension(attr, -1f)
                        else -> {
                        }
                    }
                }
            } finally {
                a.recycle()
            }
        }
    }


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightMeasureSpec = heightMeasureSpec
        val m = View.MeasureSpec.getSize(heightMeasureSpec)
        // 高度不超过 mMaxHeight
        if (this.mMaxHeight > 0 && this.mMaxHeight <= m) {
            heightMeasureSpec =
                View.MeasureSpec.makeMeasureSpec(this.mMaxHeight.toInt(), View.MeasureSpec.AT_MOST)
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
