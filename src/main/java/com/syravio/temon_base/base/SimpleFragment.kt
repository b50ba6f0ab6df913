/*
 * Base fragment on the Fragmentation SupportFragment that holds a view binding from onCreateView
 * until onDestroyView. It defers initEventAndData to onLazyInitView, setting isInited first.
 * onAttach stores the context as both mContext and mActivity.
 */
package com.syravio.temon_base.base

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import me.yokeyword.fragmentation.SupportFragment
import androidx.viewbinding.ViewBinding

/**
 * Fragment 基类
 */
abstract class SimpleFragment<VB : ViewBinding> : SupportFragment() {

    var isInited = false

    var _binding: VB? = null

    /**
     * Valid only between onCreateView and onDestroyView; otherwise throws NullPointerException.
     */
    val binding get() = _binding!!

    var mContext: Context? = null

    lateinit var mActivity: Activity

    abstract fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): VB
    abstract fun initEventAndData()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host context is not an Activity.
        this.mActivity = context as Activity
        this.mContext = context
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = getViewBinding(inflater, container)
        return binding.root
    }

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        // Set before initEventAndData, so it already reads true inside that call.
        isInited = true
        initEventAndData()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so the fragment no longer holds the destroyed view hierarchy.
        _binding = null
    }
}
