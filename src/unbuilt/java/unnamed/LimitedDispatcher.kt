/*
 * Runs tasks on an underlying dispatcher while letting at most parallelism workers drain this
 * dispatcher's queue at once, each worker being this object dispatched as a Runnable. dispatch
 * queues a task and starts a worker only when runningWorkers, checked under lock, is below the
 * limit. run then executes queued tasks until queue.d() yields null. Delay calls go to the
 * underlying dispatcher when it implements Delay, and otherwise to the fallback from ql.a().
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Delay
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.handleCoroutineException

@OptIn(InternalCoroutinesApi::class)
class LimitedDispatcher(
    private val dispatcher: CoroutineDispatcher,
    private val parallelism: Int
) : CoroutineDispatcher(), Delay, Runnable {

    private val delegate: Delay = (dispatcher as? Delay) ?: ql.a()

    private val queue = qb0<Runnable>(false)
    private val lock = Any()
    @Volatile private var runningWorkers = 0

    override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
        delegate.scheduleResumeAfterDelay(timeMillis, continuation)
    }

    override fun invokeOnTimeout(timeMillis: Long, block: Runnable, context: CoroutineContext): DisposableHandle =
        delegate.invokeOnTimeout(timeMillis, block, context)

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        if (!enqueue(block) && tryAcquireWorker()) {
            dispatcher.dispatch(this, this)
        }
    }

    /** Queues the task and reports whether all workers are already busy. */
    private fun enqueue(block: Runnable): Boolean {
        queue.a(block)
        return runningWorkers >= parallelism
    }

    private fun tryAcquireWorker(): Boolean {
        synchronized(lock) {
            if (runningWorkers >= parallelism) return false
            runningWorkers++
            return true
        }
    }

    override fun run() {
        while (true) {
            var fairnessCounter = 0
            while (true) {
                val task = queue.d() ?: break
                // A throwing task is handed to handleCoroutineException, so the worker goes on
                // with the remaining tasks.
                try {
                    task.run()
                } catch (e: Throwable) {
                    handleCoroutineException(EmptyCoroutineContext, e)
                }
                // After a batch of tasks, hand the thread back to the underlying dispatcher
                if (++fairnessCounter >= 16 && dispatcher.isDispatchNeeded(this)) {
                    // The worker keeps its slot in runningWorkers while it is re-dispatched, so
                    // the count is not lowered here.
                    dispatcher.dispatch(this, this)
                    return
                }
            }

            // The slot is released and, unless queue.c() is zero, taken back under the same lock,
            // so the outer loop keeps draining without a new dispatch.
            synchronized(lock) {
                runningWorkers--
                if (queue.c() == 0) return
                runningWorkers++
            }
        }
    }
}
