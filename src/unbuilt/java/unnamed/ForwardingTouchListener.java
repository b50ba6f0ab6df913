package unnamed;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import androidx.annotation.RestrictTo;

/**
 * A helper for forwarding touch events to a popup.
 * <p>
 * 用于将触摸事件转发到弹出窗口的助手。
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public abstract class ForwardingTouchListener implements View.OnTouchListener, View.OnAttachStateChangeListener {
    /**
     * Touch listener for a source view. It decides when a gesture should start going to a popup,
     * then relays events until the popup stops handling them.
     */
    public final View view;
    public final float touchSlop;
    public final int tapTimeout;
    public final int longPressTimeout;
    public Runnable disallowInterceptRunnable;
    public Runnable forwardLongPressRunnable;

    /**
     * The id of the first pointer down in the current event stream.
     */
    public int activePointerId;

    /**
     * Temporary tuple used to determine screen location.
     * 用于确定屏幕位置的临时元组。
     */
    public final int[] screenLocation = new int[2];

    /**
     * Whether this listener is currently forwarding touch events.
     */
    public boolean forwarding;

    public ForwardingTouchListener(View view) {
        this.view = view;

        // Long-clickable by default; forwardLongPress returns early while this stays true.
        view.setLongClickable(true);

        // Attach-state callbacks let detaching reset forwarding and pending callbacks.
        view.addOnAttachStateChangeListener(this);
        //触摸控制
        touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        // Truncating average: for example, a tap timeout of 100 and a long press of 500 give 300
        // ms.
        tapTimeout = ViewConfiguration.getTapTimeout();

        // Midway between the tap and the long-press timeouts.
        longPressTimeout = (tapTimeout + ViewConfiguration.getLongPressTimeout()) / 2;
    }

    /**
     * 检测限定区域
     */
    public static boolean isInsideView(View view, float x, float y, float slop) {
        // Coordinates are relative to the view. Slop widens every edge: for a 100 px wide view
        // with slop 8, x passes from -8 inclusive to 108 exclusive.
        final float offset = -slop;
        return x >= offset && y >= offset && x < (view.getRight() - view.getLeft() + slop)
                && y < (view.getBottom() - view.getTop() + slop);
    }

    /**
     * 返回转发目标弹出窗口。
     *
     * @return 弹出窗口，或null。
     */
    public abstract Popup getPopup();

    /**
     * 在开始转发时调用。
     *
     * @return {@code true} 如果转发应该开始。
     */
    public abstract boolean onForwardingStarted();

    /**
     * Called after the popup stops handling forwarded events.
     *
     * @return {@code true} if forwarding should stop.
     */
    public boolean onForwardingStopped() {
        // Default stop: dismiss the popup if it is showing, and always agree to stop.
        final Popup popup = getPopup();
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
        return true;
    }

    /**
     * Starts forwarding after a long press on the source view.
     */
    public void forwardLongPress() {
        cancelPendingRunnables();

        final View src = view;
        if (!src.isEnabled() || src.isLongClickable()) {
            // Nothing to forward while the view is disabled or long-clickable.
            return;
        }

        if (!onForwardingStarted()) {
            return;
        }

        src.getParent().requestDisallowInterceptTouchEvent(true);

        // Cancel the view's own touch handling.
        final long now = SystemClock.uptimeMillis();
        // A synthetic cancel makes the source view drop its pressed state and its own long-press
        // handling.
        final MotionEvent e = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        src.onTouchEvent(e);
        e.recycle();

        forwarding = true;
    }

    /**
     * Forwards the event to the popup while it is showing.
     * 转发事件到弹出窗口
     */
    public final boolean forwardEvent(MotionEvent event) {
        final View src = view;
        final Popup popup = getPopup();
        if (popup == null || !popup.isShowing()) {
            return false;
        }

        // Assumes the popup content view is a PopupView; a different type fails the cast.
        final PopupView pv = (PopupView) popup.getContentView();
        if (pv == null || !pv.isShown()) {
            return false;
        }

        // Works on a copy without history, so the caller's event keeps its own coordinates.
        MotionEvent dst = MotionEvent.obtainNoHistory(event);

        // Convert to screen coordinates. 转换屏幕坐标。
        translateEventToScreen(src, dst);

        // Convert resolved coordinates to the destination view and forward
        // the modified event to the view.
        //将解析的坐标转换为目标视图，并将其转发到视图的修改事件。
        translateEventToView(pv, dst);

        // The event is moved from source-view space to screen space, then into popup-view space,
        // before it is delivered.
        final boolean handled = pv.onForwardedEvent(dst, activePointerId);

        dst.recycle();

        final int eventAction = event.getActionMasked();
        final boolean keepForwarding = eventAction != MotionEvent.ACTION_UP
                && eventAction != MotionEvent.ACTION_CANCEL;

        // Forwarding ends after UP or CANCEL even when the popup handled the event.
        return handled && keepForwarding;
    }

    /**
     * Determines whether the src view should begin forwarding touch events
     * to the popup.
     * 确定源视图是否开始转发触摸事件。
     */
    public final boolean shouldStartForwarding(MotionEvent event) {
        final View src = view;
        if (!src.isEnabled()) {
            // Don't forward if the src is disabled.
            //不要转发如果src禁用。
            return false;
        }

        final int actionMask = event.getActionMasked();
        switch (actionMask) {
            case MotionEvent.ACTION_DOWN:
                // The pointer that went down first is the one watched for leaving the view.
                activePointerId = event.getPointerId(0);
                if (disallowInterceptRunnable == null) disallowInterceptRunnable = new DisallowInterceptRunnable();
                // After the tap timeout, parents stop intercepting; after the longer midpoint
                // timeout, a long-press forward is tried.
                src.postDelayed(disallowInterceptRunnable, tapTimeout);
                if (forwardLongPressRunnable == null) forwardLongPressRunnable = new ForwardLongPressRunnable();
                src.postDelayed(forwardLongPressRunnable, longPressTimeout);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                cancelPendingRunnables();
                break;
            case MotionEvent.ACTION_MOVE:
                // If the initially active pointer has moved outside of the
                // view, disallow any parent views from intercepting.
                final int activePointerIndex = event.findPointerIndex(activePointerId);
                // A negative index means the watched pointer is not part of this event, so it is
                // ignored.
                if (activePointerIndex >= 0) {
                    final float x = event.getX(activePointerIndex);
                    final float y = event.getY(activePointerIndex);
                    if (!isInsideView(src, x, y, touchSlop)) {
                        cancelPendingRunnables();

                        src.getParent().requestDisallowInterceptTouchEvent(true);
                        return true;
                    }
                }
                break;
        }

        return false;
    }

    public final void cancelPendingRunnables() {
        if (forwardLongPressRunnable != null) view.removeCallbacks(forwardLongPressRunnable);
        if (disallowInterceptRunnable != null) view.removeCallbacks(disallowInterceptRunnable);
    }

    public final boolean translateEventToScreen(View src, MotionEvent dst) {
        // Shared scratch array, so both translations must run on the UI thread.
        final int[] coords = screenLocation;
        src.getLocationOnScreen(coords);
        dst.offsetLocation(coords[0], coords[1]);
        return true;
    }

    public final boolean translateEventToView(View dst, MotionEvent event) {
        final int[] coords = screenLocation;
        dst.getLocationOnScreen(coords);
        event.offsetLocation(-coords[0], -coords[1]);
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // While forwarding, keep sending events to the popup until it stops
        // handling them or forwarding is stopped.
        final boolean wasForwarding = forwarding;
        final boolean forwarding;
        final boolean handled;
        if (wasForwarding) {
            handled = forwardEvent(event);
            // Forwarding continues while the popup handles events, or while onForwardingStopped
            // refuses to stop.
            forwarding = handled || !onForwardingStopped();
        } else {
            // Not forwarding yet: check whether forwarding should start.
            forwarding = shouldStartForwarding(event) && onForwardingStarted();
            if (forwarding) {
                // Make sure we cancel any ongoing source event stream.
                //确保我们取消了源事件正在进行的流。
                final long now = SystemClock.uptimeMillis();
                final MotionEvent e = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
                view.onTouchEvent(e);
                e.recycle();
            }
            handled = forwarding;
        }

        this.forwarding = forwarding;
        // The event that ends forwarding is still reported as consumed, so the source view never
        // sees the tail of the gesture.
        return handled || wasForwarding;
    }

    @Override
    public void onViewAttachedToWindow(View v) {
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        forwarding = false;
        activePointerId = MotionEvent.INVALID_POINTER_ID;
        if (disallowInterceptRunnable != null) view.removeCallbacks(disallowInterceptRunnable);
    }

    public class ForwardLongPressRunnable implements Runnable {
        @Override
        public void run() {
            forwardLongPress();
        }
    }

    public class DisallowInterceptRunnable implements Runnable {
        @Override
        public void run() {
            final ViewParent parent = view.getParent();
            // Runs after a delay, when the view may already be detached and have no parent.
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
    }
}
