/*
 * Turns executors into dispatchers; a DispatcherExecutor hands back its own dispatcher instead of
 * being wrapped a second time.
 */
package unnamed

import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService

@JvmName("from")
internal fun Executor.fromExecutor(): CoroutineDispatcher {
    return (this as? DispatcherExecutor)?.dispatcher ?: ExecutorBackedDispatcher(this)
}

@JvmName("from")
fun ExecutorService.fromExecutorService(): DispatcherCoroutine = ExecutorBackedDispatcher(this)
