/*
 * Callbacks a presenter can make on its view for loading state, errors and a time display;
 * BaseActivity and BaseFragment implement them.
 */
package com.syravio.temon_base.base

/**
 * View 基类
 */
interface BaseView {
    fun showLoading()
    fun showLoading(message: String?, isCancelable: Boolean?, isCancelOutside: Boolean?)
    fun stateError()
    fun showTime(s: String?)
    fun onTimeOver()
    fun showErrorMsg(msg: String)
    fun hideLoading()
}
