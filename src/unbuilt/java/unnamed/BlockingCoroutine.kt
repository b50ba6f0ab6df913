/*
 * Runs a coroutine whose result is awaited by blocking a given thread. A() unparks that thread
 * when it is called from any other thread. joinBlocking loops and parks until J() returns true,
 * then returns the final state or throws.
 */
package unnamed

import java.util.concurrent.locks.LockSupport

class BlockingCoroutine<T>(
    parentContext: CoroutineContext,
    @JvmField val thread: Thread,
    @JvmField val eventLoop: hs?
) : AbstractCoroutine<T>(parentContext, true, true) {
    override fun i0(): Boolean = true

    override fun A(o: Any?) {
        // No wake-up is needed on the blocked thread itself, since only that thread parks.
        if (Thread.currentThread() != thread) {
            val blocked = thread
            e0.a()
            LockSupport.unpark(blocked)
        }
    }

    // Parks the calling thread, serving the event loop, until this coroutine completes.
    fun joinBlocking(): T {
        e0.a()
        try {
            eventLoop?.j0()
            try {
                while (true) {
                    // An interrupt ends the wait: the exception is passed to E first and then
                    // thrown.
                    if (Thread.interrupted()) {
                        val e = InterruptedException()
                        E(e)
                        throw e
                    }
                    // Without an event loop the park has no timeout. LockSupport may still return
                    // early, so the loop checks again.
                    val parkNanos = eventLoop?.m0() ?: Long.MAX_VALUE
                    if (J()) break
                    e0.a()
                    LockSupport.parkNanos(this, parkNanos)
                }
            } finally {
                // This runs even when the loop throws, so eventLoop e0 follows j0 on every exit
                // path.
                eventLoop?.e0()
            }
        } finally {
            e0.a()
        }

        val state = j70.h(e0())
        (state as? gh)?.also { throw it.a }
        @Suppress("UNCHECKED_CAST")
        return state as T
    }
}
