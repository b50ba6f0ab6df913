/*
 * A horizontal, clickable button whose icon tint and title colour and weight follow its selected
 * state: setSelect flips the state and restyles both children, while setIcon and setTitle change
 * the content shown.
 */
package vi.com.temon.ui.view

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.LinearLayout

import androidx.annotation.DrawableRes

import com.syravio.temon_mainboard.R

import androidx.core.content.ContextCompat

import vi.com.temon.databinding.ViewBottomAdActionButtonBinding

/**
 * A selectable action button showing an icon and a title.
 */
class BottomAdActionButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Passing this as the parent attaches the inflated icon and title views directly under this
     * LinearLayout.
     */
    private val binding = ViewBottomAdActionButtonBinding.inflate(LayoutInflater.from(context), this)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        // Background drawable resource
        setBackgroundResource(2131230809)
        isClickable = true
        isFocusable = true
        // Gives a new button its unselected look from the start.
        applyStyle()
    }

    private fun applyStyle() {
        // Selected gives white with a bold title; unselected gives black with a normal title.
        val color = ContextCompat.getColor(context, if (isSelected) R.color.white else R.color.black)
        // SRC_IN keeps the icon's shape and alpha but paints it fully in the chosen colour.
        binding.mIvActionIcon.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        binding.mTvActionTitle.setTextColor(color)
        binding.mTvActionTitle.setTypeface(null, if (isSelected) Typeface.BOLD else Typeface.NORMAL)
    }

    fun setIcon(@DrawableRes icon: Int) {
        binding.mIvActionIcon.setImageResource(icon)
        applyStyle()
    }

    fun setSelect(selected: Boolean) {
        // Returns early when the state is unchanged, so repeated calls do not restyle.
        if (isSelected == selected) return
        isSelected = selected
        applyStyle()
    }

    fun setTitle(title: CharSequence?) {
        // The title keeps whatever colour and typeface the last restyle set.
        binding.mTvActionTitle.text = title
    }
}
