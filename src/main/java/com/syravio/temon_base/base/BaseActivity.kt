/*
 * Layers presenter wiring and a single loading dialog on top of SimpleActivity. The presenter
 * comes from initInject() during onViewCreated and is attached with the activity cast to V. It is
 * detached in onDestroy. loadingView holds at most one LoadViiew, which each showLoading call
 * replaces and which hideLoading and onDestroy dismiss.
 */
package com.syravio.temon_base.base

import android.text.TextUtils
import android.widget.Toast
import com.syravio.temon_base.widget.LoadViiew
import org.koin.core.component.KoinComponent
import androidx.viewbinding.ViewBinding

/**
 * Activity 基类
 */
abstract class BaseActivity<V : BaseView, T : BasePresenter<V>, VB : ViewBinding> :
    SimpleActivity<VB>(), BaseView, KoinComponent {

    /**
     * Default source for mPresenter; a subclass overrides this (or initInject) to supply its
     * presenter.
     */
    open val presenter: T? = null

    lateinit var mPresenter: T

    private var loadingView: LoadViiew? = null

    /**
     * If presenter stays null, mPresenter is never assigned and the check in onViewCreated throws
     * IllegalStateException.
     */
    open fun initInject() {
        presenter?.let { mPresenter = it }
    }

    override fun onViewCreated() {
        super.onViewCreated()
        initInject()
        check(::mPresenter.isInitialized) { "mPresenter must be initialized in initInject()" }
        // Unchecked cast, so the concrete subclass must itself implement V.
        mPresenter.attachView(this as V)
    }

    override fun onDestroy() {
        mPresenter.detachView()
        loadingView?.dismiss()
        super.onDestroy()
    }

    override fun showLoading() {
        showLoading(null, isCancelable = false, isCancelOutside = false)
    }

    override fun stateError() {}

    override fun showTime(s: String?) {}

    override fun onTimeOver() {}

    override fun showErrorMsg(msg: String) {
        if (!TextUtils.isEmpty(msg)) {
            Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A null message turns the message text off, and null flags count as false.
     */
    override fun showLoading(message: String?, isCancelable: Boolean?, isCancelOutside: Boolean?) {
        // The previous dialog is dismissed before the new one is built, so two never stack.
        loadingView?.dismiss()
        loadingView = LoadViiew.Builder(mContext)
            .setMessage(message)
            .setShowMessage(message != null)
            .setCancelable(isCancelable ?: false)
            .setCancelOutside(isCancelOutside ?: false)
            .create()
        loadingView?.show()
    }

    override fun hideLoading() {
        loadingView?.dismiss()
    }
}
