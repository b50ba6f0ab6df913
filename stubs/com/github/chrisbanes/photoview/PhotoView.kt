// Stand-in for PhotoView 2.x (com.github.chrisbanes:PhotoView, not served): the big-picture pager
// only inflates it and sets images and clicks on it, so a plain ImageView that fits its picture.
package com.github.chrisbanes.photoview

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

open class PhotoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ImageView(context, attrs, defStyleAttr) {
    init {
        scaleType = ScaleType.FIT_CENTER
    }
}
