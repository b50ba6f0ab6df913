// Stand-in for BaseRecyclerViewAdapterHelper 2.x (com.github.CymChad:BaseRecyclerViewAdapterHelper), not served:
// a RecyclerView.Adapter over a list that inflates one layout per row and hands rows to convert().
package com.chad.library.adapter.base

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.lang.reflect.ParameterizedType

abstract class BaseQuickAdapter<T, K : BaseViewHolder>(
    protected var mLayoutResId: Int,
    data: List<T>? = null,
) : RecyclerView.Adapter<K>() {

    constructor(data: List<T>?) : this(0, data)

    fun interface OnItemClickListener {
        fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int)
    }

    fun interface OnItemLongClickListener {
        fun onItemLongClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int): Boolean
    }

    fun interface OnItemChildClickListener {
        fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int)
    }

    fun interface OnItemChildLongClickListener {
        fun onItemChildLongClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int): Boolean
    }

    fun interface SpanSizeLookup {
        fun getSpanSize(gridLayoutManager: GridLayoutManager, position: Int): Int
    }

    protected lateinit var mContext: Context
    protected var mLayoutInflater: LayoutInflater? = null
    private var mData: MutableList<T> = data?.toMutableList() ?: ArrayList()
    private var spanSizeLookup: SpanSizeLookup? = null

    var onItemClickListener: OnItemClickListener? = null
        private set
    var onItemLongClickListener: OnItemLongClickListener? = null
        private set
    var onItemChildClickListener: OnItemChildClickListener? = null
        private set
    var onItemChildLongClickListener: OnItemChildLongClickListener? = null
        private set

    val data: MutableList<T> get() = mData

    protected abstract fun convert(helper: K, item: T)

    fun getItem(position: Int): T? = if (position in mData.indices) mData[position] else null

    fun setNewData(data: List<T>?) {
        mData = data?.toMutableList() ?: ArrayList()
        notifyDataSetChanged()
    }

    fun addData(item: T) {
        mData.add(item)
        notifyItemInserted(mData.size - 1)
    }

    fun addData(newData: Collection<T>) {
        val start = mData.size
        mData.addAll(newData)
        notifyItemRangeInserted(start, newData.size)
    }

    fun remove(position: Int) {
        if (position !in mData.indices) return
        mData.removeAt(position)
        notifyItemRemoved(position)
    }

    fun setData(index: Int, item: T) {
        mData[index] = item
        notifyItemChanged(index)
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) { onItemClickListener = listener }
    fun setOnItemLongClickListener(listener: OnItemLongClickListener?) { onItemLongClickListener = listener }
    fun setOnItemChildClickListener(listener: OnItemChildClickListener?) { onItemChildClickListener = listener }
    fun setOnItemChildLongClickListener(listener: OnItemChildLongClickListener?) { onItemChildLongClickListener = listener }
    fun setSpanSizeLookup(lookup: SpanSizeLookup?) { spanSizeLookup = lookup }

    override fun getItemCount(): Int = mData.size

    override fun getItemViewType(position: Int): Int = getDefItemViewType(position)

    protected open fun getDefItemViewType(position: Int): Int = 0

    protected open fun getLayoutId(viewType: Int): Int = mLayoutResId

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): K {
        mContext = parent.context
        val inflater = mLayoutInflater ?: LayoutInflater.from(mContext).also { mLayoutInflater = it }
        val view = inflater.inflate(getLayoutId(viewType), parent, false)
        val holder = createBaseViewHolder(view)
        holder.adapter = this
        holder.itemView.setOnClickListener { v ->
            val position = holder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) onItemClickListener?.onItemClick(this, v, position)
        }
        holder.itemView.setOnLongClickListener { v ->
            val position = holder.bindingAdapterPosition
            position != RecyclerView.NO_POSITION &&
                (onItemLongClickListener?.onItemLongClick(this, v, position) ?: false)
        }
        return holder
    }

    /** Builds K: BaseViewHolder itself, or the subclass named as K by the concrete adapter. */
    @Suppress("UNCHECKED_CAST")
    protected open fun createBaseViewHolder(view: View): K {
        var type: Class<*>? = javaClass
        while (type != null) {
            val generic = type.genericSuperclass
            if (generic is ParameterizedType) {
                for (arg in generic.actualTypeArguments) {
                    if (arg is Class<*> && BaseViewHolder::class.java.isAssignableFrom(arg) && arg != BaseViewHolder::class.java) {
                        val ctor = arg.getDeclaredConstructor(View::class.java)
                        ctor.isAccessible = true
                        return ctor.newInstance(view) as K
                    }
                }
            }
            type = type.superclass
        }
        return BaseViewHolder(view) as K
    }

    override fun onBindViewHolder(holder: K, position: Int) {
        if (!::mContext.isInitialized) mContext = holder.itemView.context
        @Suppress("UNCHECKED_CAST")
        convert(holder, mData[position])
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        mContext = recyclerView.context
        val manager = recyclerView.layoutManager as? GridLayoutManager ?: return
        val lookup = spanSizeLookup ?: return
        manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int = lookup.getSpanSize(manager, position)
        }
    }
}
