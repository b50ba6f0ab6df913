/*
 * Shows centered toasts built from custom layouts: dialog_toast holds only the message, and
 * dialog_toast_pic adds an icon chosen from a result code. Every public method first passes the
 * context through safeToastContext, so the toast is built from the application context when one
 * exists. The resource-id overload resolves the string and delegates to the long-duration show.
 */
package com.syravio.temon_base.helper.util

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.syravio.temon_base.R

object ToastUtil {

    /**
     * 生成一带图片的Toast，一般Toast图片比较简单，不要做过多的处理
     */
    private fun createPicToast(context: Context, code: Int, msg: String): Toast {
        val view = View.inflate(context, R.layout.dialog_toast_pic, null)
        view.findViewById<TextView>(R.id.tv_toast_msg).text = msg
        // Only code 200 gets the success icon; any other code, such as 404 or 0, gets the failure
        // icon.
        view.findViewById<ImageView>(R.id.iv_toast_pic).setImageResource(if (code == 200) R.mipmap.ic_toast_true else R.mipmap.ic_toast_x)
        val toast = Toast(context)
        toast.view = view
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.duration = Toast.LENGTH_SHORT
        return toast
    }

    /**
     * 生成默认效果的Toast
     */
    private fun createToast(context: Context, msg: String, duration: Int): Toast {
        val view = View.inflate(context, R.layout.dialog_toast, null)
        view.findViewById<TextView>(R.id.tv_toast_msg).text = msg
        val toast = Toast(context)
        toast.view = view
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.duration = duration
        return toast
    }

    fun picShow(context: Context, code: Int, msg: String) {
        createPicToast(safeToastContext(context), code, msg)?.show()
    }


    fun show(context: Context, resId: Int) {
        val msg = context.getString(resId)
        show(context, msg)
    }

    fun shortShow(context: Context, msg: String) {
        createToast(safeToastContext(context), msg, Toast.LENGTH_SHORT)?.show()
    }

    fun show(context: Context, msg: String) {
        createToast(safeToastContext(context), msg, Toast.LENGTH_LONG)?.show()
    }

    /**
     * Prefers the application context and falls back to the given context only when
     * applicationContext is null.
     */
    private fun safeToastContext(context: Context): Context {
        context.applicationContext?.let { return it }
        return context
    }
}
