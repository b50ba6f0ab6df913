package com.syravio.temon_base.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import com.syravio.temon_base.R

/**
 * Button whose rounded background is drawn from two colours: `[normal, pressed]`.
 * - [isBorder] true: the normal fill gets a stroke in the pressed colour.
 * - [isJustBorder] true: no fill, only a stroke (normal colour, pressed colour when pressed).
 * A disabled button is drawn at half opacity.
 */
class EffectColorButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.buttonStyle
) : AppCompatButton(context, attrs, defStyleAttr) {

    private var bgColors = intArrayOf(
        ContextCompat.getColor(context, R.color.base_button_normal),
        ContextCompat.getColor(context, R.color.base_button_pressed)
    )
    private var border = false
    private var justBorder = false
    private val density = resources.displayMetrics.density
    private var radius = CORNER_DP * density
    private var pressedStatus = true

    init {
        applyBackground()
    }

    /** `[normal, pressed]`; a single colour is used for both. */
    fun setBgColor(colors: IntArray) {
        require(colors.isNotEmpty()) { "setBgColor needs at least one colour" }
        bgColors = intArrayOf(colors[0], colors.getOrElse(1) { colors[0] })
        applyBackground()
    }

    fun isBorder(border: Boolean) {
        this.border = border
        applyBackground()
    }

    fun isJustBorder(justBorder: Boolean) {
        this.justBorder = justBorder
        applyBackground()
    }

    /** Corner radius in pixels (default 6 dp). */
    fun setRadiusArr(radius: Float) {
        this.radius = radius
        applyBackground()
    }

    /** Whether a press shows the pressed colour (default true). */
    fun setPressedStatus(pressedStatus: Boolean) {
        this.pressedStatus = pressedStatus
        applyBackground()
    }

    /** `[pressed, normal, disabled]` text colours; missing entries repeat the last given one. */
    fun setCustomTextColor(colors: IntArray) {
        require(colors.isNotEmpty()) { "setCustomTextColor needs at least one colour" }
        val pressed = colors[0]
        val normal = colors.getOrElse(1) { pressed }
        val disabled = colors.getOrElse(2) { normal }
        setTextColor(
            ColorStateList(
                arrayOf(
                    intArrayOf(-android.R.attr.state_enabled),
                    intArrayOf(android.R.attr.state_pressed),
                    intArrayOf()
                ),
                intArrayOf(disabled, pressed, normal)
            )
        )
    }

    private fun shape(fill: Int, stroke: Int?): Drawable = GradientDrawable().apply {
        cornerRadius = radius
        setColor(fill)
        if (stroke != null) setStroke((STROKE_DP * density).toInt().coerceAtLeast(1), stroke)
    }

    private fun applyBackground() {
        val (normalColor, pressedColor) = bgColors[0] to bgColors[1]
        val normal: Drawable
        val pressed: Drawable
        when {
            justBorder -> {
                normal = shape(Color.TRANSPARENT, normalColor)
                pressed = shape(Color.TRANSPARENT, pressedColor)
            }
            border -> {
                normal = shape(normalColor, pressedColor)
                pressed = shape(pressedColor, pressedColor)
            }
            else -> {
                normal = shape(normalColor, null)
                pressed = shape(pressedColor, null)
            }
        }
        val disabled = normal.constantState!!.newDrawable().mutate().apply { alpha = 128 }
        background = StateListDrawable().apply {
            addState(intArrayOf(-android.R.attr.state_enabled), disabled)
            if (pressedStatus) addState(intArrayOf(android.R.attr.state_pressed), pressed)
            addState(intArrayOf(), normal)
        }
    }

    private companion object {
        const val CORNER_DP = 6f
        const val STROKE_DP = 1f
    }
}
