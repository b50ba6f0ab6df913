package unnamed

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Single-waiter signal slot: `_state` is null when free, NONE when idle, PENDING when a
 * signal arrived with no waiter, or the suspended continuation of the waiter.
 */
internal class SuspendSignal : FlowSelector<StateHolder<*>>() {

    @JvmField
    @Volatile
    var _state: Any? = null

    /**
     * Succeeds only on a free slot, moving it to idle.
     */
    override fun tryAcquire(flow: StateHolder<*>): Boolean {
        if (_state != null) {
            return false
        }
        _state = StateHolder2.NONE
        return true
    }

    override fun takeWaiters(flow: StateHolder<*>): Array<Continuation<Unit>> {
        _state = null
        return emptyArray()
    }

    /**
     * The loop retries whenever a compareAndSet loses a race with another state change.
     */
    fun signal() {
        while (true) {
            val state = STATE_UPDATER.get(this)
            when {
                // A free slot has no waiter, so the signal is dropped.
                state == null -> return

                // Signals coalesce: repeated signals before a wait leave a single pending mark.
                state === StateHolder2.PENDING -> return

                state === StateHolder2.NONE -> {
                    // try to set pending
                    if (STATE_UPDATER.compareAndSet(this, state, StateHolder2.PENDING)) {
                        return
                    }
                }

                // have waiting coroutine
                else -> {
                    // Clearing the slot before resuming means a concurrent signal cannot resume
                    // the same continuation twice.
                    if (STATE_UPDATER.compareAndSet(this, state, StateHolder2.NONE)) {
                        // resume waiting coroutine
                        @Suppress("UNCHECKED_CAST") val cont = state as Continuation<Unit>
                        cont.resume(Unit)
                        return
                    }
                }
            }
        }
    }

    /**
     * Suspends until [signal] is called; returns at once if the slot is not idle
     * (for example when a signal is already pending).
     */
    suspend fun awaitSignal() {
        suspendCancellableCoroutine<Unit> { cont ->
            if (!STATE_UPDATER.compareAndSet(this, StateHolder2.NONE, cont)) {
                cont.resume(Unit)
            }
        }
    }

    /**
     * Returns true if there was a pending signal, false otherwise
     */
    fun tryConsume(): Boolean {
        // Always leaves the slot idle, discarding any pending mark.
        return STATE_UPDATER.getAndSet(this, StateHolder2.NONE) === StateHolder2.PENDING
    }

    companion object {

        @JvmField
        val STATE_UPDATER: AtomicReferenceFieldUpdater<SuspendSignal, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(
                SuspendSignal::class.java,
                Any::class.java,
                "_state"
            )
    }
}
