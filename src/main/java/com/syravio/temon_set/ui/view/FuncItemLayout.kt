/*
 * A settings row that inflates its own binding, reads its icon, title, subtitle and end type from
 * XML attributes, and tracks whether its switch has moved away from a recorded starting value. The
 * constructor runs init and then retrieveAttributes. The first setSwitch call records
 * originSwitch, and isSwitchChange compares the live switch state against it. setSwitch detaches
 * the change listener while it sets the state, so changes made in code do not reach switchListener
 * unless checkOnly is passed.
 */
package com.syravio.temon_set.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import com.syravio.temon_set.R
import com.syravio.temon_set.databinding.FuncItemLayoutBinding

class FuncItemLayout : RelativeLayout {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // init must run first: binding is lateinit, and retrieveAttributes writes into it.
        init(context)
        if (attrs != null) {
            retrieveAttributes(attrs)
        }
    }

    private lateinit var binding: FuncItemLayoutBinding
    /**
     * Stays null until setSwitch records a value; while it is null, isSwitchChange returns false.
     */
    private var originSwitch: Boolean? = null
    private var switchListener: ((isOpen: Boolean) -> Unit)? = null

    fun init(context: Context) {
        binding = FuncItemLayoutBinding.inflate(
            LayoutInflater.from(context),
            this,
            true
        )
    }

    /**
     * Example: the origin is recorded as true and the user turns the switch off, so this returns
     * true; turning it back on returns false again.
     */
    fun isSwitchChange(): Boolean {
        val origin = this.originSwitch
        return origin != null && origin != binding.switchButton.isChecked
    }

    fun setTitle(value: String?) = binding.tvTitle.setText(value)

    fun getTitle(): String? = binding.tvTitle.text.toString()

    var subTitle: String?
        get() = binding.tvSubTitle.text.toString()
        set(value) = binding.tvSubTitle.setText(value)

    @SuppressLint("SetTextI18n")
    fun retrieveAttributes(attrs: AttributeSet) {
        //获取自定义属性数组
        val arr =
            context.obtainStyledAttributes(attrs, R.styleable.FuncItemLayout)
        //根据属性获取对应的值
        val id = arr.getResourceId(
            R.styleable.FuncItemLayout_fun_icon, 0
        )
        // A resource id of 0 means fun_icon was not given, so the icon is hidden.
        if (id != 0) {
            binding.ivIcon.visibility = VISIBLE
            binding.ivIcon.setImageResource(id)
        } else {
            binding.ivIcon.visibility = GONE
        }


        val type = arr.getInteger(
            R.styleable.FuncItemLayout_fun_type, 0
        )
        // Uses the same mapping as setEndType: 1 shows the arrow, 2 the switch, and 0 or any other
        // value hides both.
        when (type) {
            1 -> {
                binding
                    .ivArrow
                    .visibility = VISIBLE
                binding.switchButton.visibility = GONE
            }
            2 -> {
                binding
                    .ivArrow
                    .visibility = GONE
                binding.switchButton.visibility = VISIBLE
            }
            else -> {

                binding
                    .ivArrow
                    .visibility = GONE
                binding.switchButton.visibility = GONE
            }
        }


        val title = arr.getString(
            R.styleable.FuncItemLayout_fun_title
        )
        val subTitle = arr.getString(
            R.styleable.FuncItemLayout_fun_subtitle
        )
        // The strings are already read out of arr, so they can be applied after recycle.
        arr.recycle()
        binding.tvTitle.text = title
        binding
            .tvSubTitle
            .text = subTitle
    }

    /** The row's end: 1 shows the arrow, 2 the switch, anything else neither (as fun_type). */
    fun setEndType(type: Int) {
        binding.ivArrow.visibility = if (type == 1) VISIBLE else GONE
        binding.switchButton.visibility = if (type == 2) VISIBLE else GONE
    }

    /**
     * 设置点击知识监听
     */
    fun setOnQuestionClickListener(listener: () -> Unit) {
        // The question listener fires on taps on the icon.
        binding.ivIcon
            .setOnClickListener { listener.invoke() }
    }

    fun setOnSwitchChangeListener(listener: (isOpen: Boolean) -> Unit) {
        // Kept in a field so that setSwitch can reattach a wrapper that calls the current
        // listener.
        switchListener = listener
        binding.switchButton
            .setOnCheckedChangeListener { _, isChecked -> switchListener?.invoke(isChecked) }
    }

    fun setSwitch(checked: Boolean) {
        // Only the first call, while originSwitch is still null, records the origin; later calls
        // leave it unchanged.
        this.setSwitch(checked, this.originSwitch == null, false)
    }

    fun setSwitch(checked: Boolean, updateOrigin: Boolean, checkOnly: Boolean = false) {
        if (updateOrigin) this.originSwitch = checked
        // checkOnly leaves the listener attached, so the state change here reaches switchListener.
        if (checkOnly) {
            binding.switchButton.isChecked = checked
            return
        }
        // Detaching the listener first keeps this change from reaching switchListener.
        binding.switchButton.setOnCheckedChangeListener(null)
        binding.switchButton.isChecked = checked
        binding.switchButton
            .setOnCheckedChangeListener { _, isChecked -> switchListener?.invoke(isChecked) }
    }
}
