/*
 * Fragment counterpart of BaseActivity: the presenter is attached when the view is created and
 * detached in onDestroyView, so its view reference follows the fragment's view rather than the
 * fragment itself. It keeps one loading dialog at a time, built from mContext.
 */
package com.syravio.temon_base.base

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import com.syravio.temon_base.widget.LoadViiew
import org.koin.core.component.KoinComponent
import androidx.viewbinding.ViewBinding

/**
 * Fragment 基类
 */
abstract class BaseFragment<V : BaseView, T : BasePresenter<V>, VB : ViewBinding> :
    SimpleFragment<VB>(), BaseView, KoinComponent {

    open val presenter: T? = null

    lateinit var mPresenter: T

    private var loadingView: LoadViiew? = null

    open fun initInject() {
        presenter?.let { mPresenter = it }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Attach happens on every view creation, pairing with the detach in onDestroyView.
        initInject()
        check(::mPresenter.isInitialized) { "mPresenter must be initialized in initInject()" }
        mPresenter.attachView(this as V)
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Runs for each destroyed view, not only when the fragment is destroyed; a recreated view
     * attaches again.
     */
    override fun onDestroyView() {
        mPresenter.detachView()
        loadingView?.dismiss()
        super.onDestroyView()
    }

    override fun showLoading() {
        showLoading(null, false, false)
    }

    override fun stateError() {}

    override fun showTime(s: String?) {}

    override fun onTimeOver() {}

    override fun showErrorMsg(msg: String) {
        if (!TextUtils.isEmpty(msg)) {
            Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show()
        }
    }

    override fun showLoading(message: String?, isCancelable: Boolean?, isCancelOutside: Boolean?) {
        loadingView?.dismiss()
        loadingView = null
        // mContext is set in onAttach; the !! throws if the fragment is not attached.
        loadingView = LoadViiew.Builder(mContext!!)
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
