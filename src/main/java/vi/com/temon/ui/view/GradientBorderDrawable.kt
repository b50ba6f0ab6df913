/*
 * Draws a rounded-rectangle outline inside the drawable's bounds, stroked with a sweep gradient
 * around the bounds' centre when given two or more colours, or with one plain colour when given
 * exactly one. The paint is built once, onBoundsChange gives it a new shader for each new bounds,
 * and draw only works out the geometry, so the gradient always follows the bounds last set.
 */
package vi.com.temon.ui.view

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.SweepGradient
import android.graphics.drawable.Drawable

class GradientBorderDrawable(
    density: Float,
    colors: IntArray,
    private val cornerRadiusDp: Float = 60f,
    strokeWidthDp: Float = 1f
) : Drawable() {

    private val strokeWidth = strokeWidthDp * density
    private val cornerRadius = cornerRadiusDp * density

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        this.strokeWidth = this@GradientBorderDrawable.strokeWidth
        shader = null
        // A single colour is drawn plain, as a sweep needs two colours or more.
        colors.singleOrNull()?.let { color = it }
    }

    private val rect = RectF()
    /**
     * The copy keeps later changes to the caller's array out of the gradient.
     */
    private val borderColors = colors.copyOf()

    override fun draw(canvas: Canvas) {
        val bounds = bounds
        // Draws nothing until bounds have a real size, and nothing at all for an empty colour
        // array.
        if (bounds.width() <= 0 || bounds.height() <= 0 || borderColors.isEmpty()) return

        // The stroke is centred on the path, so insetting by half its width keeps it inside the
        // bounds: 1dp at density 3 is a 3px stroke, inset 1.5px.
        val offset = strokeWidth / 2f
        rect.set(
            bounds.left + offset,
            bounds.top + offset,
            bounds.right - offset,
            bounds.bottom - offset
        )
        // A 100x40px rect with the default 60dp radius (180px at density 3) gets a radius of 20px.
        val radius = minOf(cornerRadius, minOf(rect.width(), rect.height()) / 2f)
        canvas.drawRoundRect(rect, radius, radius, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Drawable opacity is not used by the view hierarchy")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        // SweepGradient throws on fewer than two colours: one colour keeps the plain paint above,
        // none draws nothing.
        if (borderColors.size < 2) return
        paint.shader = SweepGradient(
            bounds.exactCenterX(),
            bounds.exactCenterY(),
            borderColors,
            null // Uniform color distribution
        )
    }
}
