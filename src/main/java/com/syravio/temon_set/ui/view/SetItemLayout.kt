/*
 * A settings row view that inflates its bound layout into itself and fills an optional icon, a
 * title, a subtitle and a data text from XML attributes. The two shorter constructors pass through
 * to the three-argument one. That constructor inflates first and only then reads attributes,
 * because attribute handling writes straight into the bound views. After construction, the getter
 * and setter pairs read and replace the three texts on those views, returning their current text
 * as a String.
 */
package com.syravio.temon_set.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import com.syravio.temon_set.R
import com.syravio.temon_set.databinding.SetItemLayoutBinding

class SetItemLayout : RelativeLayout {
    //  view
    private lateinit var binding: SetItemLayoutBinding

    //-----------------------  初始化 & 监听 start ----------------------------

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // Must run before retrieveAttributes, since binding is lateinit and touching it before
        // inflation throws.
        init(context)
        if (null != attrs) {
            retrieveAttributes(attrs)
        }
    }

    fun init(context: Context) {
        // attachToRoot is true, so the inflated views become children of this RelativeLayout
        // itself.
        binding = SetItemLayoutBinding.inflate(
            LayoutInflater.from(context),
            this,
            true
        )
    }


    @SuppressLint("SetTextI18n")
    fun retrieveAttributes(attrs: AttributeSet) {
        val array = context.obtainStyledAttributes(attrs, R.styleable.SetItemLayout)
        // icon
        val iconId = array.getResourceId(R.styleable.SetItemLayout_set_icon, 0)
        // A resource id of 0 means set_icon was absent, and GONE then removes the icon's space
        // from the row.
        if (iconId != 0) {
            binding.icon.visibility = View.VISIBLE
            binding.icon.setImageResource(iconId)
        } else {
            binding.icon.visibility = View.GONE
        }
        // title
        val title = array.getString(R.styleable.SetItemLayout_set_title)
        // subTitle
        val subTitle = array.getString(R.styleable.SetItemLayout_set_subtitle )
        // data
        val data = array.getString(R.styleable.SetItemLayout_set_data)
        // The array is released here, so every attribute must already have been read into locals
        // above.
        array.recycle()

        // A missing attribute gives null from getString, and that null is passed straight to
        // setText.
        binding.title.setText(title)
        binding.subTitle.setText(subTitle)
        binding.content.setText(data)
    }

    fun getContent(): String = binding.content.text.toString()

    fun setContent(content: String){
        binding.content.setText(content)
    }

    fun getSubTitle(): String = binding.subTitle.text.toString()

    fun setSubTitle(subTitle: String){
        binding.subTitle.setText(subTitle)
    }

    fun getTitle(): String = binding.title.text.toString()

    fun setTitle(title: String){
        binding.title.setText(title)
    }


    //-----------------------  初始化 & 监听 end ----------------------------

}
