/*
 * Notifies one optional listener at the start of every touch gesture inside the layout, then
 * dispatches normally without consuming anything.
 */
package vi.com.temon.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * ConstraintLayout that reports user touch interaction via [setOnUserInteractionListener].
 */
class UserInteractionConstraintLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private var onUserInteractionListener: (() -> Unit)? = null

    fun setOnUserInteractionListener(listener: (() -> Unit)?) {
        onUserInteractionListener = listener
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Only ACTION_DOWN counts, so each gesture triggers once, and the listener fires before
        // any child sees the event.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            onUserInteractionListener?.invoke()
        }
        return super.dispatchTouchEvent(event)
    }

    override fun onDetachedFromWindow() {
        // The listener is dropped on detach and is not restored on reattach.
        onUserInteractionListener = null
        super.onDetachedFromWindow()
    }
}
