package com.syravio.temon_base.base

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Presenter base on RxJava 2: holds the attached view and every subscription the presenter adds,
 * and disposes them all when the view detaches.
 */
open class RxPresenter<V : BaseView> : BasePresenter<V> {

    /** The attached view; null before attachView and after detachView. */
    @JvmField
    var mView: V? = null

    private var mCompositeDisposable: CompositeDisposable? = null

    fun getMView(): V? = mView

    /** Keeps the subscription until it is unsubscribed or the view detaches; null is ignored. */
    protected fun addSubscribe(subscription: Disposable?) {
        if (subscription == null) return
        val composite = mCompositeDisposable ?: CompositeDisposable().also { mCompositeDisposable = it }
        composite.add(subscription)
    }

    /** Disposes one subscription and forgets it; null is ignored. */
    protected fun unSubscribe(subscription: Disposable?) {
        if (subscription == null) return
        // remove() also disposes it when it was added here.
        if (mCompositeDisposable?.remove(subscription) != true) subscription.dispose()
    }

    /** Disposes every subscription added so far. */
    protected fun unSubscribe() {
        mCompositeDisposable?.clear()
    }

    override fun attachView(view: V) {
        this.mView = view
    }

    override fun detachView() {
        this.mView = null
        unSubscribe()
    }

    /** Presenters with a countdown start it here; the base has none. */
    override fun startTime(time: Int) {}
}
