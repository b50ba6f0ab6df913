package unnamed

import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers

/**
 * RxJava 2 schedulers used by the network services (written from its callers).
 */
object RxSchedulers {
    fun io(): Scheduler = Schedulers.io()
}
