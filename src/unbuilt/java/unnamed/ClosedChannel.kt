/*
 * Acts as the terminal state of a closed channel. Resume and offer attempts complete any
 * descriptor passed in and return the shared resume token. Read and receive preparation return
 * this same instance, while writes and completion callbacks do nothing.
 */
package unnamed

import kotlin.jvm.JvmField
import unnamed.ResumeTokens.RESUME_TOKEN

/**
 * Represents a channel state after it had been [closed][Channel.close].
 */
internal class ClosedChannel<E> (@JvmField val cause: Throwable?): AtomicOp(), OperationChannel<E> {
    override fun tryResume0(desc: Desc?): SymbolTag {
        desc?.complete()
        return RESUME_TOKEN
    }

    override fun onComplete() {
        // no-op
    }

    override fun onCompleteWith(closed: ClosedChannel<*>) {
        // no-op
    }

    override fun read(): ClosedChannel<E> {
        return this
    }

    /**
     * When the cause is null, send failures get a new ElementMissingException and receive failures
     * a new StateException.
     */
    fun getSendException(): Throwable = cause ?: ElementMissingException("Channel was closed")

     fun getReceiveException(): Throwable = cause ?: StateException("Channel was closed")

    override fun prepareReceive(): ClosedChannel<E> = this

    override fun write(value: E) {
        // no-op
    }

    override fun tryOffer(value: E, desc: Desc?): SymbolTag {
        desc?.complete()
        return RESUME_TOKEN
    }



    override fun toString(): String = "Closed@${identityHexString(this)}[$cause]"

}
