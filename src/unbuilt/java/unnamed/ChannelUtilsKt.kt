package unnamed

import java.util.concurrent.CancellationException

/**
 * Cancels the receiving channel with the consumer's exception if present.
 *
 * If the input throwable is a [CancellationException], it is used as the cancellation cause.
 * If the input throwable is a different type of [Throwable], a new [CancellationException]
 * is created with the message "Channel was consumed, consumer had failed" using the
 * original throwable as its cause. If the input is `null`, the channel is cancelled
 * with a `null` cause.
 */
@Suppress("FunctionName")
@PublishedApi
internal fun ReceiveChannel<*>.cancelConsumed(consumer: Throwable?) = cancel(
    consumer?.let { it as? CancellationException ?: ExceptionUtils.createCancellationException("Channel was consumed, consumer had failed", it) }
)
