/*
 * Limits a ListView's measured height to maxHeight, which comes from styleable index 0 or
 * otherwise stays 500 pixels.
 */
package vi.com.temon.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ListView
import vi.com.temon.R

class MaxHeightListView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ListView(context, attrs, defStyleAttr) {
    private var maxHeight = 500f

    init {
        val attrsArray = R.styleable.MaxHeightListView
        val array = context.obtainStyledAttributes(attrs, attrsArray, 0, defStyleAttr)
        val indexCount = array.indexCount
        for (i in 0..<indexCount) {
            val index = array.getIndex(i)
            if (index == 0) {
                // Runs only when the attribute is present. A value that cannot resolve gives -1,
                // which onMeasure treats as no limit.
                maxHeight = array.getDimension(index, -1f)
            }
        }
        array.recycle()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightMeasureSpec = heightMeasureSpec
        val size = MeasureSpec.getSize(heightMeasureSpec)
        val max = maxHeight
        // With max 500 and an offered size of 800, the spec becomes AT_MOST 500. With size 300,
        // the parent's spec is kept.
        if (max <= size && max > -1f) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(max.toInt(), MeasureSpec.AT_MOST)
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
