/*
 * Wraps a cancellation callback so it runs at most once. The first onCancellation atomically moves
 * _invoked from 0 to 1 and calls the handler. Later or concurrent calls leave it untouched.
 */
package unnamed

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater
import kotlin.jvm.Volatile

private class OnceCancelHandler(private val handler: (Throwable?) -> Unit) : CancelHandlerBase() {
    @Volatile
    private var _invoked: Int = 0

    companion object {
        val INVOKED_UPDATER = AtomicIntegerFieldUpdater.newUpdater(
            OnceCancelHandler::class.java,
            "_invoked"
        )
    }

    override fun onCancellation(cause: Throwable?) {
        // 类似compareAndExchange的操作。
        if (INVOKED_UPDATER.compareAndSet(this, 0, 1)) {
            handler.invoke(cause)
        }
    }
}
