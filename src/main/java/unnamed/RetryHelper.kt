package unnamed

import io.reactivex.Flowable
import java.util.concurrent.TimeUnit

/**
 * Retries a failed request stream: after the n-th failure it waits n * [delayMillis] and
 * subscribes again, up to [times] retries; the last error is passed on.
 */
object RetryHelper {
    fun <T> withRetry(single: Flowable<T>, times: Int = 3, delayMillis: Long = 2000L): Flowable<T> =
        single.retryWhen { errors ->
            errors.zipWith(Flowable.range(1, times + 1)) { error: Throwable, attempt: Int ->
                if (attempt > times) throw error
                attempt
            }.flatMap { attempt -> Flowable.timer(delayMillis * attempt, TimeUnit.MILLISECONDS) }
        }
}
