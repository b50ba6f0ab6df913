/*
 * Base for send channels that reports OFFER_ACCEPTED for onSend and has no undelivered-element
 * handler unless a subclass supplies one.
 */
package unnamed

internal abstract class AbstractSendChannel<E> : Operation(), OperationChannel<E> {
    override val onSend: ByteOrder get() = OFFER_ACCEPTED

    open fun undeliveredHandler(value: E): Function1<Throwable, Unit>? = null

    abstract fun closeWithCause(cause: ClosedChannel<*>)
}
