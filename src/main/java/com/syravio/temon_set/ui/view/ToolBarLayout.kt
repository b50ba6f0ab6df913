/*
 * A header bar view that inflates its bound layout into itself and sets up a back arrow, title,
 * function icon, subtitle and background from XML attributes. dark_style, true when absent, picks
 * a black back icon and black fallback text colour, otherwise white. Title and subtitle use that
 * fallback colour unless their own colour attributes are given. By default the arrow finishes the
 * hosting Activity, and setBackListener replaces that action. After construction, the public
 * methods change texts, arrow visibility and click listeners on the bound views.
 */
package com.syravio.temon_set.ui.view

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import com.syravio.temon_set.R
import com.syravio.temon_set.databinding.ToolBarLayoutBinding

class ToolBarLayout : RelativeLayout {
    //  view
    private lateinit var binding: ToolBarLayoutBinding
    /**
     * Holds the listener currently on the arrow: the finishing default set while reading
     * attributes, or whatever setBackListener last received.
     */
    var mOnClickListener: OnClickListener? = null
    //-----------------------  初始化 & 监听 start ----------------------------

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(context)
        if (null != attrs) {
            retrieveAttributes(attrs)
        }
    }

    fun init(context: Context) {
        binding = ToolBarLayoutBinding.inflate(
            LayoutInflater.from(context),
            this,
            true
        )
    }


    @SuppressLint("SetTextI18n")
    fun retrieveAttributes(attrs: AttributeSet) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.ToolBarLayout)
        // Defaults to true, so a layout without dark_style gets the black icon and black text.
        val isDarkStyle = a.getBoolean(R.styleable.ToolBarLayout_dark_style, true)
        var backIcon:Int
        var backIconColor:Int
        // back icon and default text color by style
        if(isDarkStyle) {
            backIcon = R.mipmap.ic_back_black
            // backIconColor also serves below as the fallback colour for both the title and the
            // subtitle text.
            backIconColor = resources.getColor(R.color.black)
        }else{
            backIcon = R.mipmap.ic_back_white
            backIconColor = resources.getColor(R.color.white)
        }
        // bg
        val bgColor = a.getColor(R.styleable.ToolBarLayout_layout_bg_color,resources.getColor(R.color.transparent))
        // Falls back to the transparent colour resource when layout_bg_color is not set.
        binding.container.setBackgroundColor(bgColor)
        // arrow
        val showBack = a.getBoolean(R.styleable.ToolBarLayout_show_arrow,true)
        // GONE rather than INVISIBLE, so a hidden arrow leaves no gap before the title.
        binding.arrow.visibility = if(showBack) View.VISIBLE else View.GONE
        // image set
        binding.arrow.setImageResource(backIcon)
        mOnClickListener = OnClickListener{
            var context = this.context
            // Only an Activity context is finished; if the view's context is some other Context,
            // such as a wrapper, the click does nothing.
            if (context is Activity) {
                context.finish()
            }
        }
        // click
        binding.arrow.setOnClickListener(mOnClickListener)

        //title
        // bold ?
        val isBold = a.getBoolean(R.styleable.ToolBarLayout_title_text_bold, false)
        // title
        val titleText = a.getString(R.styleable.ToolBarLayout_title_text)
        // title text color
        val titleTextColor =
            a.getColor(R.styleable.ToolBarLayout_title_text_color, backIconColor)
        // title text size
        val titleTextSize = a.getDimension(R.styleable.ToolBarLayout_title_text_size, 0f)
        if (titleTextSize != 0f) {
            // 0f is the "not set" marker that keeps the layout's own size. getDimension already
            // returns pixels, so the unit is PX to avoid scaling twice.
            binding.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize)
        }
        // style
        if (isBold) binding.title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD))
        binding.title.setTextColor(titleTextColor)
        // A null title keeps whatever text the inflated layout already has.
        if (null != titleText) binding.title.setText(titleText)

        //func
        val funcId = a.getResourceId(R.styleable.ToolBarLayout_func_icon, 0)
        // Shows the function icon only when func_icon names a resource; otherwise it is hidden
        // with GONE.
        if (funcId != 0) {
            binding.func.visibility = View.VISIBLE
            binding.func.setImageResource(funcId)
        } else {
            binding.func.visibility = View.GONE
        }


        //--------------subtitle--------------
        // subtitle
        val subtitleText = a.getString(R.styleable.ToolBarLayout_subtitle_text)
        // subtitle text color
        val subtitleTextColor =
            a.getColor(R.styleable.ToolBarLayout_subtitle_text_color, backIconColor)
        // Every attribute is read before this point; the array must not be used after recycling.
        a.recycle()

        // A missing subtitle becomes "", which setSubtitle treats as a request to hide it.
        setSubtitle(subtitleText?:"")

        binding.subtitle.setTextColor(subtitleTextColor)

    }

    fun getTitle(): String = binding.title.text.toString()

    fun setTitle(text: String) {
        binding.title.setText(text)
    }

    fun getSubtitle(): String = binding.subtitle.text.toString()

    fun setSubtitle(text: String) {
        // Empty text only hides the view without clearing it, so getSubtitle can still return the
        // previous text.
        if (TextUtils.isEmpty(text)) {
            binding.subtitle.visibility = View.GONE
        } else {
            binding.subtitle.setText(text)
            binding.subtitle.visibility = View.VISIBLE
        }
    }

    fun setSubtitleClickListener(clickListener: OnClickListener?) {
       binding.subtitle.setOnClickListener(clickListener)
    }

    /**
     * INVISIBLE keeps the arrow's space, unlike needArrow(false), which uses GONE and collapses
     * it.
     */
    fun arrowInvisible(){
        binding.arrow.visibility = View.INVISIBLE
    }

    fun needArrow(need: Boolean){
        binding.arrow.visibility = if(need) View.VISIBLE else View.GONE
    }

    fun setBackListener(backListener:OnClickListener?){
        // This replaces the default that finishes the Activity; passing null leaves the arrow with
        // no click action at all.
        this.mOnClickListener = backListener
        binding.arrow.setOnClickListener(this.mOnClickListener)
    }

    fun setFuncListener(funcListener: OnClickListener?){
        binding.func.setOnClickListener(funcListener)
    }

}
