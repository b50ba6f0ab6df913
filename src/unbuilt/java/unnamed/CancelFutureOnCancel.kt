/*
 * Cancels the wrapped future without interrupting a running task when invoked with a non-null
 * cause. A null cause does nothing, and handleError takes the same path.
 */
package unnamed

import java.util.concurrent.Future

internal class CancelFutureOnCancel(@JvmField public val future: Future<*>) : CancelHandler() {
    public override fun invoke(cause: Throwable?) {
        if (cause != null) {
            future.cancel(false)
        }
    }

    public override fun handleError(cause: Throwable?): Unit = invoke(cause)

    public override fun toString(): String = "CancelFutureOnCancel[$future]"
}
