/*
 * Calls a registered callback on every touch event dispatched to this layout, before its children
 * get the event.
 */
package vi.com.temon.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.LinearLayout

class UserInteractionLinearLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private var onUserInteractionListener: (() -> Unit)? = null

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Runs for each event of a gesture (down, each move, up), not once per gesture.
        onUserInteractionListener?.invoke()
        return super.dispatchTouchEvent(ev)
    }

    override fun onDetachedFromWindow() {
        // After reattaching, the listener must be set again.
        onUserInteractionListener = null
        super.onDetachedFromWindow()
    }

    fun setOnUserInteractionListener(listener: (() -> Unit)?) {
        onUserInteractionListener = listener
    }
}
