/*
 * A cancellation exception that carries the ConnectionJob it belongs to, records no stack frames,
 * and compares by message, job and cause.
 */
package unnamed

import java.util.concurrent.CancellationException

internal class JobCancellationException(
    message: String,
    cause: Throwable?,
    @Transient @JvmField val job: ConnectionJob
) : CancellationException(message) {
    /**
     * The cause is attached here because the superclass constructor that is used takes only a
     * message.
     */
    init {
        cause?.let { initCause(it) }
    }

    /**
     * Leaves the stack trace empty, so throwing this exception never pays for capturing frames.
     */
    override fun fillInStackTrace(): Throwable {
        stackTrace = emptyArray()
        return this
    }

    override fun equals(other: Any?): Boolean {
        return other === this
                || other is JobCancellationException && other.message == message && other.job == job && other.cause == cause
    }

    /**
     * message is never null because the constructor requires a String, and Kotlin's hashCode on a
     * null cause yields 0.
     */
    override fun hashCode(): Int {
        return (message!!.hashCode() * 31 + job.hashCode()) * 31 + cause.hashCode()
    }

    override fun toString(): String {
        return super.toString() + "; job=" + job
    }
}
