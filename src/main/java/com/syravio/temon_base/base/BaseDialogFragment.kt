/*
 * Base for view-bound dialog fragments whose window size and position come from constructor
 * arguments. onCreateDialog builds an untitled AppCompatDialog with the subclass style, and
 * onCreateView inflates the binding and captures the context. onViewCreated applies cancelability
 * and then calls initView and initListener. onActivityCreated then sizes and places the window
 * according to dialogPosition.
 */
package com.syravio.temon_base.base

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.viewbinding.ViewBinding
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.app.AppCompatDialogFragment

/**
 * BaseDialog
 */
@Suppress("LeakingThis")
abstract class BaseDialogFragment<VB : ViewBinding>(
    private val dialogPosition: DialogPosition,
    private val canceledOnTouchOutside: Boolean,
    private val cancelable: Boolean = true,
    private val widthPercentage: Float = 0.7f
) : AppCompatDialogFragment() {

    private var _binding: VB? = null
    /**
     * Throws NullPointerException if read before onCreateView has set _binding.
     */
    val binding get() = _binding!!

    var mContext: Context? = null

    abstract fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): VB

    @Suppress("ImplicitThis")
    abstract fun initView()

    abstract fun initListener()
    
    /**
     * 返回 Dialog 样式 ID，由子类提供，用于自定义 Dialog 外观。
     */
    abstract fun getDialogStyleId(): Int

    /**
     * Runs once the dialog exists; the decor padding is zeroed so the computed width is the
     * content width.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        dialog!!.window?.decorView?.setPadding(0, 0, 0, 0)
        val lp = dialog!!.window?.attributes
        when (dialogPosition) {
            DialogPosition.CENTER -> {
                val displayMetrics = resources.displayMetrics
                // CENTER uses the shorter screen side, so the width does not change with
                // orientation; for example 1080x1920 with 0.7 gives 756 px.
                val minScreenWidth = minOf(
                    displayMetrics.widthPixels,
                    displayMetrics.heightPixels
                )
                lp?.width = (minScreenWidth * widthPercentage).toInt()
                lp?.height = WindowManager.LayoutParams.WRAP_CONTENT
                lp?.gravity = Gravity.CENTER
            }
            // BOTTOM gives a full-width panel attached to the bottom edge, as tall as its content.
            DialogPosition.BOTTOM -> {
                lp?.width = WindowManager.LayoutParams.MATCH_PARENT
                lp?.height = WindowManager.LayoutParams.WRAP_CONTENT
                lp?.gravity = Gravity.BOTTOM
            }
        }
        // The edited attributes are assigned back so the window applies them.
        dialog?.window?.attributes = lp
        super.onActivityCreated(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = AppCompatDialog(requireActivity(), getDialogStyleId())
        dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside)
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = getViewBinding(inflater, container)
        mContext = requireContext()
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // cancelable defaults to true; it also controls whether back dismisses the dialog.
        setCancelable(cancelable)
        initView()
        initListener()
    }

    enum class DialogPosition {
        CENTER,
        BOTTOM,
    }

    /**
     * 展示键盘
     *
     * @param view 展示键盘焦点
     */
    fun openKeyboard(view: View) {
        // The view is made focusable and focused first, since the input method needs a focused
        // view to show the keyboard for.
        with(view) {
            isFocusable = true
            isFocusableInTouchMode = true
            requestFocus()
        }
        // mContext is set in onCreateView, so calling this earlier throws NullPointerException.
        val imm: InputMethodManager =
            mContext!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }
}
