/*
 * Shows a centered dialog that is configured through the nested Builder. The caller sets fields
 * with chained setters, then build() creates a VioDialog that holds a reference to that same
 * Builder, and show() adds it to a FragmentManager. When the base class asks for the view,
 * initView reads the builder and shows or hides the title, message, input field, buttons,
 * single-choice list and multi-choice list, wiring each one to the builder's callbacks.
 * onCreateDialog and onViewCreated apply the builder's cancel flags. If no builder is attached,
 * the layout stays as inflated and both cancel flags fall back to true.
 */
package com.syravio.temon_base.widget

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputFilter
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.syravio.temon_base.R
import com.syravio.temon_base.base.BaseDialogFragment
import com.syravio.temon_base.databinding.DialogVioBinding
import androidx.fragment.app.DialogFragment

class VioDialog : BaseDialogFragment<DialogVioBinding>(BaseDialogFragment.DialogPosition.CENTER, true, true) {

    /**
     * Set only by Builder.build(). It is a reference, not a copy, so setter calls made before
     * initView runs still take effect.
     */
    private var sBuilder: Builder? = null


    override fun getDialogStyleId(): Int = R.style.BaseDialogStyle

    /**
     * attachToParent is false because the fragment framework attaches the returned root view
     * itself.
     */
    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): DialogVioBinding =
        DialogVioBinding.inflate(inflater, container, false)

    override fun initListener() {
    }

    override fun initView() {
        // A dialog created without build() has no configuration, so nothing is bound or wired.
        if (sBuilder == null) return
        val builder = sBuilder!!

        // 标题
        if (TextUtils.isEmpty(builder.mTitle)) {
            // INVISIBLE keeps the title's space in the layout, unlike the GONE used for the other
            // optional parts.
            binding.mTvTitle.visibility = View.INVISIBLE
        } else {
            binding.mTvTitle.visibility = View.VISIBLE
            binding.mTvTitle.text = builder.mTitle
        }

        // message
        if (!TextUtils.isEmpty(builder.mMessage)) {
            binding.mTvMessage.text = builder.mMessage
            binding.mMessageContainer.visibility = View.VISIBLE
        } else {
            binding.mMessageContainer.visibility = View.GONE
        }

        // The hint, text, input type and length limit are applied only when the field is shown.
        if (builder.isEdit) {
            binding.mEtInput.visibility = View.VISIBLE
            binding.mEtInput.setHint(builder.mHint)
            if (!TextUtils.isEmpty(builder.mEditText)) {
                binding.mEtInput.setText(builder.mEditText)
            }

            // -1 is the Builder default and means the input type from the layout is kept.
            if (builder.mInputType != -1) {
                binding.mEtInput.inputType = builder.mInputType
            }
            // Because mMaxLength defaults to 15, a 15-character limit is installed unless the
            // caller sets 0 or less. Assigning filters replaces any filters declared in the
            // layout.
            if (builder.mMaxLength > 0) {
                binding.mEtInput.filters = arrayOf(InputFilter.LengthFilter(builder.mMaxLength))
            }
        } else {
            binding.mEtInput.visibility = View.GONE
        }

        // 取消
        if (TextUtils.isEmpty(builder.mNegativeButtonText)) {
            binding.mBtnNegative.visibility = View.GONE
        } else {
            binding.mBtnNegative.visibility = View.VISIBLE
            binding.mBtnNegative.text = builder.mNegativeButtonText
            // The negative callback always receives null as its text, never the input field's
            // content, and the dialog closes after it returns.
            binding.mBtnNegative.setOnClickListener {
                builder.mNegativeButtonListener?.invoke(it, null)
                dismiss()
            }
        }

        // 列表菜单
        if (builder.mItems != null && builder.mItems!!.isNotEmpty()) {
            binding.mLvItems.visibility = View.VISIBLE
            val vioAdapter = VioAdapter(builder.mItems)
            binding.mLvItems.adapter = vioAdapter
            binding.mLvItems.setOnItemClickListener { _, _, position, _ ->
                val text = vioAdapter.getItem(position).toString()
                builder.mOnItemClickListener?.invoke(text, position)
                dismiss()
            }
        } else {
            binding.mLvItems.visibility = View.GONE
        }

        // 多选列表菜单
        if (builder.mMultiChoiceItems != null && builder.mMultiChoiceItems!!.isNotEmpty()) {
            binding.mLvMultiChoice.visibility = View.VISIBLE
            // Each string is bound into the mTvName view of item_vio_multi_choice.
            val arrayAdapter = ArrayAdapter(
                requireContext(),
                R.layout.item_vio_multi_choice, R.id.mTvName,
                builder.mMultiChoiceItems!!
            )
            binding.mLvMultiChoice.adapter = arrayAdapter

            // 判断初始选中情况
            builder.mCheckedItems?.let { checkedItems ->
                checkedItems.forEachIndexed { index, isChecked ->
                    if (index < arrayAdapter.count) {
                        binding.mLvMultiChoice.setItemChecked(index, isChecked)
                    }
                }
            }

            // Reports the row and the checked state the list reports at click time. Unlike the
            // single-choice list, the dialog stays open.
            binding.mLvMultiChoice.setOnItemClickListener { _, _, position, _ ->
                builder.mOnMultiChoiceClickListener?.invoke(position, binding.mLvMultiChoice.isItemChecked(position))
            }
        } else {
            binding.mLvMultiChoice.visibility = View.GONE
        }

        // 确定
        if (TextUtils.isEmpty(builder.mPositiveButtonText)) {
            binding.mBtnPositive.visibility = View.GONE
        } else {
            binding.mBtnPositive.visibility = View.VISIBLE
            binding.mBtnPositive.text = builder.mPositiveButtonText

            // 设置点击监听
            binding.mBtnPositive.setOnClickListener { view ->
                val editText = binding.mEtInput.text.toString()
                
                // 检查是否设置了自定义的消失条件判断函数
                val shouldDismiss = builder.mPositiveButtonDismissPredicate?.let {
                    it(view, editText)
                } ?: run {
                    // 没有设置自定义函数，使用默认行为（始终消失）
                    builder.mPositiveButtonListener?.invoke(view, editText)
                    true // 默认情况始终消失
                }
                
                // A false result keeps the dialog open, for example when the predicate rejects
                // empty input.
                if (shouldDismiss) {
                    dismiss()
                }
            }
        }
    }

    /**
     * Only delegates to the base class.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
    }

    // 自定义列表数据适配器构造
    inner class VioAdapter(private val mItems: Array<String>?) : BaseAdapter() {

        //1.定义一个ViewHolder容器将对象缓存起来，以便后续需要时快速访问它们（减少Findviewbyid的多次被执行的次数 --提高listview 性能）
        inner class ViewHolder {
            /**
             * Cached once per inflated row so that reused rows skip findViewById.
             */
            var mTvName: TextView? = null
        }

        override fun getCount(): Int {
            // A null array yields zero rows.
            return if (mItems == null) 0 else mItems!!.size
        }

        /**
         * The non-null assertion holds in practice because initView creates this adapter only for
         * a non-empty mItems.
         */
        override fun getItem(position: Int): Any {
            return mItems!![position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val holder: ViewHolder //2.定义容器用来保存传入的viewHolder变量
            val view: View
            //判断传入的convertView是否有值来判断是否缓存 是否要显示新的item
            if (convertView == null) { //3.创建Viewholder类把要绑定的view对象存在viewholder中
                // A new row is inflated only when the list has no recycled view to offer; its
                // holder is stored in the view's tag.
                view = LayoutInflater.from(context).inflate(R.layout.item_vio, null)
                holder = ViewHolder()
                holder.mTvName = view.findViewById(R.id.mTvName)
                view.tag = holder //4.将viewholder转存到容器中
            } else {
                view = convertView
                // A recycled view always carries the ViewHolder stored by the branch above.
                holder = view.tag as ViewHolder //5.复用viewholder布局的缓存
            }

            val item = mItems!![position].toString()
            holder.mTvName!!.text = item

            return view
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Applied here because the Dialog object exists only at this point; it falls back to true
        // without a builder.
        dialog.setCanceledOnTouchOutside(sBuilder?.mCanceledOnTouchOutside ?: true)
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Setting this to false blocks both the back key and outside touches, whatever the
        // outside-touch flag says.
        isCancelable = sBuilder?.mCancelable ?: true
    }


    /**
     * A plain mutable configuration holder. Every setter returns the same instance so calls can be
     * chained, and nothing is validated until initView reads it.
     */
    class Builder {
        var mTitle: String? = null
        var mEditText: String? = null
        var mMessage: String? = null
        var mItems: Array<String>? = null
        var mMultiChoiceItems: Array<String>? = null
        var mCheckedItems: BooleanArray? = null

        var mNegativeButtonText: String? = null
        var mPositiveButtonText: String? = null
        var mHint: String? = null
        /**
         * -1 is the sentinel for no input type override.
         */
        var mInputType = -1
        /**
         * Any value of 0 or less disables the length filter in initView.
         */
        var mMaxLength = 15
        var mCancelable: Boolean = true
        var mCanceledOnTouchOutside: Boolean = true
        /**
         * Controls whether the input field is shown at all; setEditText and setHint have no
         * visible effect while this is false.
         */
        var isEdit: Boolean = false

        var mOnItemClickListener: ((text: String, position: Int) -> Unit)? = null
        var mOnMultiChoiceClickListener: ((position: Int, isChecked: Boolean) -> Unit)? = null

        var mNegativeButtonListener: ((view: View, text: String?) -> Unit)? = null
        var mPositiveButtonListener: ((view: View, text: String) -> Unit)? = null
        /**
         * When set, this takes precedence over mPositiveButtonListener in the positive click
         * handler.
         */
        var mPositiveButtonDismissPredicate: ((view: View, text: String) -> Boolean)? = null


        //show函数
        fun show(manager: FragmentManager) {
            // Each call builds a new dialog instance and adds it under the fixed tag "VioDialog".
            val sDialog = build()
            sDialog.show(manager, "VioDialog")
        }

        /**
         * 标题
         */
        fun setTitle(title: String): Builder {
            this.mTitle = title
            return this
        }

        /**
         * 内容
         */
        fun setMessage(message: String): Builder {
            this.mMessage = message
            return this
        }

        fun setEdit(isEdit: Boolean): Builder {
            this.isEdit = isEdit
            return this
        }

        fun setEditText(editText: String): Builder {
            this.mEditText = editText
            return this
        }


        /**
         * 列表项
         * @param items 列表项数据
         * @param listener 列表项点击事件
         */
        fun setItems(
            items: Array<String>,
            listener: ((text: String, position: Int) -> Unit)?
        ): Builder {
            this.mItems = items
            this.mOnItemClickListener = listener
            return this
        }

        /**
         * 多选列表项
         * @param items 列表项数据
         * @param checkedItems 初始选中状态
         * @param listener 多选列表项点击事件
         */
        fun setMultiChoiceItems(
            items: Array<String>,
            checkedItems: BooleanArray,
            listener: ((position: Int, isChecked: Boolean) -> Unit)?
        ): Builder {
            this.mMultiChoiceItems = items
            this.mCheckedItems = checkedItems
            this.mOnMultiChoiceClickListener = listener
            return this
        }

        /**
         * 取消按钮回调
         */
        fun setNegativeButton(
            text: String,
            mNegativeButtonListener: ((view: View, text: String?) -> Unit)?
        ): Builder {
            this.mNegativeButtonText = text
            this.mNegativeButtonListener = mNegativeButtonListener
            return this
        }

        /**
         * 确定按钮回调（传统回调，始终关闭弹窗）
         */
        fun setPositiveButton(
            text: String,
            mPositiveButtonListener: ((view: View, text: String) -> Unit)?
        ): Builder {
            this.mPositiveButtonText = text
            this.mPositiveButtonListener = mPositiveButtonListener
            // setPositiveButton and setPositiveButtonAndDismissIf clear each other's callback, so
            // the last of the two calls decides the click behaviour.
            this.mPositiveButtonDismissPredicate = null // 清除自定义判断函数
            return this
        }

        /**
         * 确定按钮回调（自定义回调 + 自定义消失条件）
         * @param text 按钮文字
         * @param listener 消失条件判断函数，返回true时关闭弹窗，返回false时不关闭
         * 业务侧可以通过此函数决定弹窗在什么条件下关闭：
         * - 始终消失: { _, _ -> true }
         * - 验证数据: { view, text -> if(text.isNotEmpty()) true else false }
         */
        fun setPositiveButtonAndDismissIf(
            text: String,
            listener: (view: View, text: String) -> Boolean
        ): Builder {
            this.mPositiveButtonText = text
            // Clears the plain callback so that only the predicate runs on a positive click.
            this.mPositiveButtonListener = null // 清除统一回调
            this.mPositiveButtonDismissPredicate = listener
            return this
        }

        /**
         * 是否可取消
         */
        fun setCancelable(cancelable: Boolean): Builder {
            this.mCancelable = cancelable
            return this
        }

        /**
         * 点击外部是否可取消
         */
        fun setCanceledOnTouchOutside(canceledOnTouchOutside: Boolean): Builder {
            this.mCanceledOnTouchOutside = canceledOnTouchOutside
            return this
        }

        fun setHint(hint: String): Builder {
            this.mHint = hint
            return this
        }

        fun setInputType(inputType: Int): Builder {
            this.mInputType = inputType
            return this
        }

        fun setMaxLength(maxLength: Int): Builder {
            this.mMaxLength = maxLength
            return this
        }

        /**
         * builder构建dialog
         * @return DialogFragment
         */
        fun build(): DialogFragment {
            val t: VioDialog = VioDialog()
            // Keeps this fragment instance across configuration changes, so the sBuilder reference
            // assigned below remains available after recreation.
            t.setRetainInstance(true)
            // Links the dialog to this builder by reference; initView, onCreateDialog and
            // onViewCreated all read from it.
            t.sBuilder = this@Builder
            return t
        }

    }


}
