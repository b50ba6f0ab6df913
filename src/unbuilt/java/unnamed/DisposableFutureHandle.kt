/*
 * Disposable whose dispose cancels the wrapped future without interrupting a task that is already
 * running.
 */
package unnamed

import java.util.concurrent.Future

internal class DisposableFutureHandle(
    private val future: Future<*>
) : Disposable {
    override fun dispose() {
        future.cancel(false)
    }

    override fun toString(): String = "DisposableFutureHandle[$future]"
}
