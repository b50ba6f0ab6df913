/*
 * A ScrollView whose height is limited to half the display height. It finds the Activity by
 * unwrapping its context and reads the display metrics from that Activity's window manager on each
 * measure pass.
 */
package com.syravio.temon_base.widget

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import android.widget.ScrollView

class MaxHeightScrollView : ScrollView {

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(context)
    }

    private var mContext: Context? = null

    private fun init(context: Context) {
        mContext = context
    }

    /**
     * Follows `baseContext` through nested wrappers until it reaches an Activity, and returns null
     * if the chain ends without one.
     */
    private fun scanForActivity(cont: Context?): Activity? {
        if (cont == null)
            return null
        else if (cont is Activity)
            return cont
        else if (cont is ContextWrapper)
            return scanForActivity((cont as ContextWrapper).baseContext)
        return null
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightMeasureSpec = heightMeasureSpec
        try {
            val activity = scanForActivity(mContext)
            // Without an Activity, `!!` throws, the exception is caught and printed, and the
            // parent's height spec is used unchanged.
            val display = activity!!.windowManager.defaultDisplay
            val metrics = DisplayMetrics()
            display.getMetrics(metrics)
            // Replaces the parent's spec whatever its mode, so a 1920-pixel-high display gives
            // AT_MOST 960 even when the parent offered less.
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(metrics.heightPixels / 2, View.MeasureSpec.AT_MOST)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
