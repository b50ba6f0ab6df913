package unnamed

import java.util.concurrent.locks.LockSupport

internal abstract class ThreadDispatcher : EventLoopDispatcher() {
    /** The target thread to be parked and used to be unparked. */
    internal abstract val thread: Thread

    open fun scheduleResume(timeMillis: Long, continuation: ScheduledEventLoop.ScheduledTask) {
        FallbackExecutor.schedule(timeMillis, continuation)
    }

    fun unparkIfNeeded() {
        val targetThread = thread
        // No unpark is needed from the target thread itself, because it is already running.
        if (Thread.currentThread() !== targetThread) {
            prepareUnpark()
            LockSupport.unpark(targetThread)
        }
    }
}
