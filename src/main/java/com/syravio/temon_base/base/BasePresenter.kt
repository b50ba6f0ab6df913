/*
 * Contract for presenters: the view is attached while alive and detached before it goes away;
 * startTime defaults to 0.
 */
package com.syravio.temon_base.base

/**
 * Presenter 基类
 */
interface BasePresenter<T : BaseView> {
    fun attachView(view: T)
    fun detachView()
    fun startTime(time: Int = 0)
}
