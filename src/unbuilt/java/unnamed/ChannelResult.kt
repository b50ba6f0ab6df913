/*
 * Keeps a channel operation's outcome in one untyped field. Any value that is not a Failed
 * instance is a success. A Closed instance means the channel closed with an optional cause, and
 * the shared Failed instance means a plain failure. The accessors work by checking the holder's
 * runtime type.
 */
package unnamed

import kotlin.jvm.JvmField
import kotlin.jvm.JvmInline
import kotlinx.coroutines.InternalCoroutinesApi

@JvmInline
value class ChannelResult<out T> @PublishedApi internal constructor(@PublishedApi internal val holder: Any?) {

    val isClosed: Boolean get() = holder is Closed

    fun exceptionOrNull(): Throwable? = (holder as? Closed)?.cause

    fun getOrThrow(): T {
        // Closed extends Failed, so this one check separates a success from both kinds of failure.
        if (holder !is Failed) return holder as T
        if (holder is Closed && holder.cause != null) throw holder.cause
        // Both a plain Failed and a Closed with a null cause end here with an
        // IllegalStateException.
        error("Trying to call 'getOrThrow' on a failed channel result: $holder")
    }

    override fun toString(): String =
        when (holder) {
            is Closed -> holder.toString()
            else -> "Value($holder)"
        }

    open class Failed {
        override fun toString() = "Failed"
    }

    class Closed(@JvmField val cause: Throwable?) : Failed() {
        override fun equals(other: Any?): Boolean =
            other is Closed && cause == other.cause

        override fun hashCode(): Int = cause?.hashCode() ?: 0

        override fun toString(): String = "Closed($cause)"
    }

    @InternalCoroutinesApi
    companion object {
        /**
         * Every plain failure shares this one instance, so failed() allocates no new holder.
         */
        private val FAILED_SINGLETON = Failed()

        @InternalCoroutinesApi
        fun <E> success(value: E): ChannelResult<E> = ChannelResult(value)

        @InternalCoroutinesApi
        fun <E> closed(cause: Throwable?): ChannelResult<E> = ChannelResult(Closed(cause))

        @InternalCoroutinesApi
        fun <E> failed(): ChannelResult<E> = ChannelResult(FAILED_SINGLETON)
    }
}
