package unnamed

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Channel that buffers at most one element and conflates all subsequent sends,
 * so that the receiver always gets the most recently sent element.
 * Back-to-back sent elements are _conflated_ -- only the most recently sent element is received,
 * while previously sent elements **are lost**.
 */
@Suppress("DEPRECATION")
internal open class ConflatedChannel<E>(
        onUndeliveredElement: Function1<E, Unit>?
) : AbstractChannel<E>(onUndeliveredElement) {
    protected val lock = ReentrantLock()
    // guarded by lock
    @Suppress("LeakingThis")
    private var value: Any? = EMPTY

    protected override fun enqueueReceive(receive: Receive<E>): Boolean {
        // This uses the same lock as offerInternal, so a receiver cannot be queued while an offer
        // is choosing between resuming a waiter and buffering.
        lock.withLock {
            return super.enqueueReceive(receive)
        }
    }

    /**
     * Sends never suspend; a full buffer is replaced instead.
     */
    protected final override val isBufferAlwaysFull: Boolean get() = false
    protected final override val isBufferFull: Boolean get() = false

    protected final override val isBufferAlwaysEmpty: Boolean get() = false
    protected final override val isBufferEmpty: Boolean get() = lock.withLock {
        value === EMPTY
    }

    /*
     * The buffered element is dropped under the lock; an exception from the undelivered-element
     * handler is thrown only after the base class has been notified.
     */
    protected override fun closeImpl(cause: Boolean) {
        val undelivered = lock.withLock {
            setValueAndGetUndelivered(EMPTY)
        }
        super.closeImpl(cause)
        undelivered?.let { throw it }
    }

    protected override fun pollValue(): Any? {
        lock.withLock {
            val value = value
            // An empty buffer reports the closed token if closed, otherwise POLL_FAILED.
            if (value === EMPTY) return closedStatus() ?: POLL_FAILED
            this.value = EMPTY
            return value
        }
    }

    /**
     * The caller must hold lock. A handler exception is returned, not thrown, so the caller can
     * finish its own step first.
     */
    fun setValueAndGetUndelivered(newValue: Any?): UndeliveredElementException? {
        var undeliveredValue: UndeliveredElementException? = null
        if (value !== EMPTY) onUndeliveredElement?.let {
            undeliveredValue = callUndeliveredElementCatchingException(it, value as E)
        }
        value = newValue
        return undeliveredValue
    }

    protected override fun bufferDebugString(): String = lock.withLock {
        "(value=$value)"
    }

    override fun offerInternal(element: E): Any {
        var result: Any?
        var receive: ReceiveOrClosed<E>? = null
        lock.withLock {
            closedStatus()?.let { return it }
            // Waiting receivers are polled only while nothing is buffered. Otherwise the element
            // replaces the buffered one.
            if (value === EMPTY) {
                while (true) {
                    receive = pollSendOperation() ?: break
                    if (receive is Close) return receive!!
                    result = receive!!.tryResumeReceive(element, null)
                    // A non-null token means this receiver took the element. It is resumed only
                    // after the lock is released. A null token moves on to the next waiter.
                    if (result != null) return@withLock
                }
            }
            // if offer was not successful
            // conflated event dropped (older element)
            val undelivered = setValueAndGetUndelivered(element)
            // The new element is already stored when the exception for the replaced one
            // propagates.
            undelivered?.let { throw it }
            return OFFER_SUCCESS
        }
        // breaking outside of lock
        receive!!.completeResumeReceive(element)
        return receive!!.offerResult
    }
}
