package com.syravio.temon_base.helper.util

import com.syravio.temon_base.base.BaseView
import io.reactivex.subscribers.ResourceSubscriber

/**
 * RxJava 2 subscriber for presenters: subclasses handle onNext. When a view is given, a failure
 * hides its loading view and shows the error message.
 */
abstract class CommonSubscriber<T>(private val mView: BaseView?) : ResourceSubscriber<T>() {

    override fun onError(e: Throwable) {
        val view = mView ?: return
        view.hideLoading()
        view.showErrorMsg(e.message ?: e.toString())
        view.stateError()
    }

    override fun onComplete() {
        mView?.hideLoading()
    }
}
