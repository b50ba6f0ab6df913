package unnamed

import com.syravio.temon_base.helper.util.RxUtil

/**
 * A Retrofit (RxJava 2) call with the app's default schedulers (work on io, result on the main
 * thread), handed on as an RxJava 3 Flowable for callers that keep RxJava 3 disposables (written
 * from its caller, DouyinCouponDialog).
 */
fun <T : Any> io.reactivex.Flowable<T>.withDefaults(): io.reactivex.rxjava3.core.Flowable<T> =
    io.reactivex.rxjava3.core.Flowable.fromPublisher(compose(RxUtil.rxSchedulerHelper<T>()))
