/*
 * Hands a touch gesture over from this layout's children to an external drag handler. Each event
 * goes to dragTouchListener first. Once the handler claims a move, the children get a synthetic
 * cancel and the rest of the gesture stays with the handler. The dispatchingDrag flag carries that
 * claim until up or cancel.
 */
package vi.com.temon.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.LinearLayout

class FloatingCartLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    var dragTouchListener: ((MotionEvent) -> Boolean)? = null
    private var dispatchingDrag = false

    init {
        // Being clickable makes the layout consume ACTION_DOWN even over empty space, so later
        // move events still reach dispatchTouchEvent.
        isClickable = true
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val listener = dragTouchListener ?: return super.dispatchTouchEvent(ev)

        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dispatchingDrag = false
                listener(ev)
            }

            MotionEvent.ACTION_MOVE -> {
                if (listener(ev)) {
                    if (!dispatchingDrag) {
                        dispatchingDrag = true
                        cancelChildTouch(ev)
                    }
                    return true
                }
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                if (dispatchingDrag) {
                    listener(ev)
                    dispatchingDrag = false
                    return true
                }
                // An up without a drag reaches the children as a normal tap; only a cancel is also
                // reported to the handler.
                if (ev.actionMasked == MotionEvent.ACTION_CANCEL) {
                    listener(ev)
                }
            }
        }

        return super.dispatchTouchEvent(ev)
    }

    private fun cancelChildTouch(ev: MotionEvent) {
        val cancelEvent = MotionEvent.obtain(ev)
        cancelEvent.action = MotionEvent.ACTION_CANCEL
        super.dispatchTouchEvent(cancelEvent)
        cancelEvent.recycle()
    }
}
