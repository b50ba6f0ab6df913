// Stand-in for BaseRecyclerViewAdapterHelper 2.x (com.github.CymChad:BaseRecyclerViewAdapterHelper), not served:
// the row holder with the view helpers the adapters call.
package com.chad.library.adapter.base

import android.util.SparseArray
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

open class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val views = SparseArray<View>()
    internal var adapter: BaseQuickAdapter<*, *>? = null

    @Suppress("UNCHECKED_CAST")
    fun <V : View> getView(@IdRes viewId: Int): V {
        var view = views.get(viewId)
        if (view == null) {
            view = itemView.findViewById(viewId)
            views.put(viewId, view)
        }
        return view as V
    }

    fun setText(@IdRes viewId: Int, value: CharSequence?): BaseViewHolder {
        getView<TextView>(viewId).text = value
        return this
    }

    fun setBackgroundColor(@IdRes viewId: Int, color: Int): BaseViewHolder {
        getView<View>(viewId).setBackgroundColor(color)
        return this
    }

    fun setImageResource(@IdRes viewId: Int, imageResId: Int): BaseViewHolder {
        getView<ImageView>(viewId).setImageResource(imageResId)
        return this
    }

    /** Visible or INVISIBLE (keeps its space). */
    fun setVisible(@IdRes viewId: Int, visible: Boolean): BaseViewHolder {
        getView<View>(viewId).visibility = if (visible) View.VISIBLE else View.INVISIBLE
        return this
    }

    /** Visible or GONE. */
    fun setGone(@IdRes viewId: Int, visible: Boolean): BaseViewHolder {
        getView<View>(viewId).visibility = if (visible) View.VISIBLE else View.GONE
        return this
    }

    /** Routes clicks on the child view to the adapter's OnItemChildClickListener. */
    fun addOnClickListener(@IdRes viewId: Int): BaseViewHolder {
        getView<View>(viewId).apply {
            isClickable = true
            setOnClickListener { v ->
                val a = adapter ?: return@setOnClickListener
                val position = bindingAdapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                a.onItemChildClickListener?.onItemChildClick(a, v, position)
            }
        }
        return this
    }

    /** Routes long clicks on the child view to the adapter's OnItemChildLongClickListener. */
    fun addOnLongClickListener(@IdRes viewId: Int): BaseViewHolder {
        getView<View>(viewId).apply {
            isLongClickable = true
            setOnLongClickListener { v ->
                val a = adapter ?: return@setOnLongClickListener false
                val position = bindingAdapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnLongClickListener false
                a.onItemChildLongClickListener?.onItemChildLongClick(a, v, position) ?: false
            }
        }
        return this
    }
}
