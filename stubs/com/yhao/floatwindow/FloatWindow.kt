// Stand-in for the FloatWindow library (com.github.yhaolpz:FloatWindow, JitPack only, not served):
// only the members LogView calls. build() adds the view as an overlay window through the WindowManager
// (needs the "draw over other apps" permission), destroy() removes it.
package com.yhao.floatwindow

import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager

object FloatWindow {
    /** Screen side a ratio refers to. */
    const val WIDTH = 0
    const val HEIGHT = 1

    /** Move types: fixed, free drag, drag then slide to the nearest side edge, drag then back. */
    const val MOVE_INACTIVE = 1
    const val MOVE_ACTIVE = 2
    const val MOVE_SLIDE = 3
    const val MOVE_BACK = 4

    private var current: Shown? = null

    @JvmStatic
    fun with(context: Context): Builder = Builder(context.applicationContext)

    /** Removes the shown window, if any. */
    @JvmStatic
    fun destroy() {
        val shown = current ?: return
        current = null
        shown.animator?.cancel()
        runCatching { shown.windowManager.removeView(shown.view) }
    }

    /** The view shown now, or null. */
    @JvmStatic
    fun getView(): View? = current?.view

    private class Shown(val view: View, val windowManager: WindowManager) {
        var animator: ValueAnimator? = null
    }

    class Builder internal constructor(private val context: Context) {
        private var view: View? = null
        private var width = WindowManager.LayoutParams.WRAP_CONTENT
        private var height = WindowManager.LayoutParams.WRAP_CONTENT
        private var x = 0
        private var y = 0
        private var moveType = MOVE_SLIDE
        private var slideLeftMargin = 0
        private var slideRightMargin = 0
        private var duration = 300L
        private var moveInterpolator: TimeInterpolator? = null
        private var permissionListener: PermissionListener? = null
        private var desktopShow = false

        private fun side(screenType: Int): Int {
            val dm = context.resources.displayMetrics
            return if (screenType == WIDTH) dm.widthPixels else dm.heightPixels
        }

        fun setView(view: View) = apply { this.view = view }
        fun setWidth(screenType: Int, ratio: Float) = apply { width = (side(screenType) * ratio).toInt() }
        fun setHeight(screenType: Int, ratio: Float) = apply { height = (side(screenType) * ratio).toInt() }
        fun setX(screenType: Int, ratio: Float) = apply { x = (side(screenType) * ratio).toInt() }
        fun setY(screenType: Int, ratio: Float) = apply { y = (side(screenType) * ratio).toInt() }
        fun setMoveType(moveType: Int, slideLeftMargin: Int, slideRightMargin: Int) = apply {
            this.moveType = moveType
            this.slideLeftMargin = slideLeftMargin
            this.slideRightMargin = slideRightMargin
        }
        fun setMoveStyle(duration: Long, interpolator: TimeInterpolator?) = apply {
            this.duration = duration
            this.moveInterpolator = interpolator
        }
        fun setPermissionListener(listener: PermissionListener?) = apply { permissionListener = listener }
        fun setDesktopShow(show: Boolean) = apply { desktopShow = show }

        /**
         * Shows the view as an overlay window. Without the overlay permission nothing is shown and the
         * listener's onFail is called.
         */
        fun build() {
            val v = requireNotNull(view) { "View has not been set!" }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
                permissionListener?.onFail()
                return
            }
            destroy()
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val lp = WindowManager.LayoutParams(
                width, height,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.RGBA_8888
            )
            lp.gravity = Gravity.START or Gravity.TOP
            lp.x = x
            lp.y = y
            wm.addView(v, lp)
            val shown = Shown(v, wm)
            current = shown
            if (moveType != MOVE_INACTIVE) attachMover(shown, lp)
            permissionListener?.onSuccess()
        }

        @SuppressLint("ClickableViewAccessibility")
        private fun attachMover(shown: Shown, lp: WindowManager.LayoutParams) {
            val startX = lp.x
            val startY = lp.y
            var lastRawX = 0f
            var lastRawY = 0f
            shown.view.setOnTouchListener { v, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        shown.animator?.cancel()
                        lastRawX = event.rawX
                        lastRawY = event.rawY
                    }
                    MotionEvent.ACTION_MOVE -> {
                        lp.x += (event.rawX - lastRawX).toInt()
                        lp.y += (event.rawY - lastRawY).toInt()
                        lastRawX = event.rawX
                        lastRawY = event.rawY
                        shown.windowManager.updateViewLayout(v, lp)
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        val screenW = side(WIDTH)
                        val targetX = when (moveType) {
                            MOVE_SLIDE -> if (lp.x + v.width / 2 < screenW / 2) slideLeftMargin
                                          else screenW - v.width - slideRightMargin
                            MOVE_BACK -> startX
                            else -> lp.x
                        }
                        val targetY = if (moveType == MOVE_BACK) startY else lp.y
                        if (targetX != lp.x || targetY != lp.y) {
                            val fromX = lp.x
                            val fromY = lp.y
                            shown.animator = ValueAnimator.ofFloat(0f, 1f).apply {
                                duration = this@Builder.duration
                                moveInterpolator?.let { setInterpolator(it) }
                                addUpdateListener { a ->
                                    val f = a.animatedValue as Float
                                    lp.x = (fromX + (targetX - fromX) * f).toInt()
                                    lp.y = (fromY + (targetY - fromY) * f).toInt()
                                    if (v.isAttachedToWindow) shown.windowManager.updateViewLayout(v, lp)
                                }
                                start()
                            }
                        }
                    }
                }
                false
            }
        }
    }
}
