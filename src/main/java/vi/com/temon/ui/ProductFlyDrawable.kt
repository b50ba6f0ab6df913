/*
 * Makes standalone bitmap copies of an ImageView's shown picture for a fly-in animation, and
 * recycles them afterwards. The copy step unwraps a TransitionDrawable to its top layer, then
 * either copies the underlying bitmap or renders the drawable onto a new ARGB_8888 bitmap.
 */
package vi.com.temon.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.os.Build
import android.widget.ImageView

/**
 * - 复制当前商品大图时不要直接复用 [ImageView.getDrawable] 的原对象（动画结束后会被 recycle）。
 * - 这里返回一个「独立像素」[BitmapDrawable]，便于飞入动画期间保持稳定可见，并在动画结束后由调用方回收。
 */
fun ImageView.copyVisibleProductDrawable(): Drawable? {
    val unwrapped = unwrapLoadedDrawable(drawable) ?: return null
    val copy = softwareCopyOf(unwrapped) ?: return null
    return BitmapDrawable(resources, copy)
}

/**
 * Recycles only bitmaps held by a BitmapDrawable, so it suits copies from
 * copyVisibleProductDrawable whose bitmaps nothing else shares.
 */
fun recycleFlyDrawable(drawable: Drawable?) {
    val bitmapDrawable = drawable as? BitmapDrawable ?: return
    val bitmap = bitmapDrawable.bitmap ?: return
    if (!bitmap.isRecycled) {
        bitmap.recycle()
    }
}

private fun unwrapLoadedDrawable(source: Drawable?): Drawable? {
    if (source == null) return null
    if (source is TransitionDrawable && source.numberOfLayers > 0) {
        // The last layer is the image a finished transition displays.
        return source.getDrawable(source.numberOfLayers - 1)
    }
    return source
}

private fun softwareCopyOf(source: Drawable): Bitmap? {
    val raw = (source as? BitmapDrawable)?.bitmap
    if (raw != null && !raw.isRecycled) {
        val config =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && raw.config == Bitmap.Config.HARDWARE) {
                Bitmap.Config.ARGB_8888
            } else {
                raw.config ?: Bitmap.Config.ARGB_8888
            }
        return raw.copy(config, /* mutable = */ false)
    }
    // Drawables with no intrinsic size report -1, which becomes a 1×1 bitmap.
    val width = source.intrinsicWidth.coerceAtLeast(1)
    val height = source.intrinsicHeight.coerceAtLeast(1)
    return try {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Restoring the old bounds lets the source keep drawing correctly in its own view.
        val previousBounds = source.copyBounds()
        source.setBounds(0, 0, width, height)
        source.draw(canvas)
        source.setBounds(previousBounds)
        bitmap
    } catch (e: RuntimeException) {
        null
    }
}
