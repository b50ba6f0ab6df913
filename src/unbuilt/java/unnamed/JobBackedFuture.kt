/*
 * Exposes a Job as a ListenableFuture by delegating to a SettableFuture, which is filled by
 * complete or from the job's outcome.
 */
package unnamed

import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException

class JobBackedFuture<T>(
    val job: Job,
    val deferred: SettableFuture<T> = SettableFuture.create()
) : ListenableFuture<T> by deferred {

    init {
        this.job.invokeOnCompletion { ex ->
            when {
                // A normal finish requires complete to have run first, or require throws inside
                // the handler.
                ex == null -> require(deferred.isDone)

                ex is CancellationException -> deferred.cancel(true)

                else -> deferred.setException(ex.cause ?: ex)
            }
        }
    }

    fun complete(value: T) {
        deferred.set(value)
    }
}
