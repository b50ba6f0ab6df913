package com.syravio.temon_base.widget

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.TextView
import com.syravio.temon_base.R

/**
 * Loading dialog: a spinner with an optional message, built by [Builder].
 */
class LoadViiew private constructor(context: Context, private val builder: Builder) :
    android.app.Dialog(context, R.style.BaseDialogStyle) {

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.view_loading)
        val tvMessage = findViewById<TextView>(R.id.mTvLoadingMessage)
        if (builder.showMessage && !builder.message.isNullOrEmpty()) {
            tvMessage.text = builder.message
            tvMessage.visibility = View.VISIBLE
        } else {
            tvMessage.visibility = View.GONE
        }
        setCancelable(builder.cancelable)
        setCanceledOnTouchOutside(builder.cancelOutside)
    }

    class Builder(private val context: Context) {
        internal var message: String? = null
        internal var showMessage = true
        internal var cancelable = false
        internal var cancelOutside = false

        fun setMessage(message: String?): Builder = apply { this.message = message }

        fun setShowMessage(showMessage: Boolean): Builder = apply { this.showMessage = showMessage }

        fun setCancelable(cancelable: Boolean): Builder = apply { this.cancelable = cancelable }

        fun setCancelOutside(cancelOutside: Boolean): Builder = apply { this.cancelOutside = cancelOutside }

        fun create(): LoadViiew = LoadViiew(context, this)
    }
}
