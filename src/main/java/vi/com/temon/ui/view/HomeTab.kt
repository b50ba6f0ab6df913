/*
 * Tab item view that inflates its own icon-over-title layout and swaps the icon and title color
 * between a normal pair and a selected pair. Both pairs come from XML attributes when they are
 * present. setSelect applies one pair and can be called again later to switch state.
 */
package vi.com.temon.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import vi.com.temon.R
import vi.com.temon.databinding.ViewHomeTabBinding

class HomeTab : LinearLayout {

    private lateinit var binding: ViewHomeTabBinding
    var imgIcon: Int = 0
    var imgIconSelect: Int = 0
    var titleColor: Int = 0
    var titleColorSelect: Int = 0


    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // Inflation has to come before reading attributes, because retrieveAttributes writes into
        // binding through setSelect and the title.
        init(context)
        attrs?.let {
            retrieveAttributes(it)
        }
    }

    private fun retrieveAttributes(attrs: AttributeSet) {
        context.obtainStyledAttributes(attrs, R.styleable.HomeTab).apply {
            // Attributes are read by positional index into R.styleable.HomeTab, and a missing
            // resource id yields 0.
            imgIcon = getResourceId(0, 0)
            imgIconSelect = getResourceId(1, 0)
            titleColor =
                getColor(4, context.resources.getColor(R.color.gray_cc))
            titleColorSelect =
                getColor(5, context.resources.getColor(R.color.primary))
            // This runs after all four icon and color fields are set, so the initial state uses
            // the XML values rather than zeros.
            setSelect(getBoolean(2, false))
            val title = getString(3)
            binding.mTvTitle.text = title
        }.recycle()
    }

    fun init(context: Context) {
        binding = ViewHomeTabBinding.inflate(LayoutInflater.from(context), this, true)
    }

    fun setSelect(boolean: Boolean) {
        if (boolean) {
            binding.mTvTitle.setTextColor(titleColorSelect)
            binding.mIvTopIcon.setImageResource(imgIconSelect)
        } else {
            binding.mTvTitle.setTextColor(titleColor)
            binding.mIvTopIcon.setImageResource(imgIcon)
        }
    }
}
