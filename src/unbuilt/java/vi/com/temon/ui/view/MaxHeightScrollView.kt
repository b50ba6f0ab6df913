/*
 * Limits its measured height to half the screen height, reading the display metrics from the
 * Activity behind its context. If that lookup fails, it falls back to the parent's height spec.
 */
package vi.com.temon.ui.view

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.widget.ScrollView

class MaxHeightScrollView(context: Context, attrs: AttributeSet) :
    ScrollView(context, attrs) {
    /**
     * Declared before init, so setContext stores the context after this null initializer has run
     * rather than being overwritten by it.
     */
    private var context: Context? = null

    init {
        setContext(context)
    }

    private fun setContext(c: Context) {
        this.context = c
    }

    /**
     * Unwraps nested ContextWrapper base contexts until it reaches an Activity, and returns null
     * if there is none.
     */
    private fun findActivity(context: Context?): Activity? {
        if (context == null)
            return null
        if (context is Activity)
            return context
        if (context is ContextWrapper)
            return findActivity((context as ContextWrapper).baseContext)
        return null
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightMeasureSpec = heightMeasureSpec
        try {
            // A null here throws, and the catch then leaves the original height spec in place.
            val activity = findActivity(context)!!
            val d = activity.windowManager.defaultDisplay
            val m = DisplayMetrics()
            d.getMetrics(m)
            // 设置MaxHeightScrollView的最大高度为屏幕高度的1/2
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(m.heightPixels / 2, MeasureSpec.AT_MOST)
        }catch (e:Exception){
            e.printStackTrace()
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }



}
