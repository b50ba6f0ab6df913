package vi.com.temon.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import vi.com.temon.R

class ToolBarLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    private var backClickListener: OnClickListener? = null

    var title: String
        get() = findViewById<TextView>(R.id.mTvTitle).text.toString()
        set(value) {
            findViewById<TextView>(R.id.mTvTitle).text = value
        }

    var subtitle: String
        get() = findViewById<TextView>(R.id.mTvFunc).text.toString()
        set(value) {
            // An empty value only hides the view and leaves its previous text in place.
            if (!TextUtils.isEmpty(value)) {
                findViewById<TextView>(R.id.mTvFunc).text = value
                findViewById<TextView>(R.id.mTvFunc).visibility = VISIBLE
            } else {
                findViewById<TextView>(R.id.mTvFunc).visibility = GONE
            }

        }

    /**
     * Inflate first; bindAttributes and the properties look up child views that exist only after
     * inflating.
     */
    init {
        initView(context)
        attrs?.let { bindAttributes(it) }
    }

    fun initView(context: Context) {
        inflate(context, 2131492968, this)
    }

    @SuppressLint("SetTextI18n")
    fun bindAttributes(attrs: AttributeSet) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.ToolBarLayout)

        // Light theme uses the dark back arrow and text color, otherwise the light ones
        val backIcon = if (typedArray.getBoolean(
                0,
                true
            )
        ) 2131558405 else 2131558406
        // Attribute 0 defaults to true, so without it the first icon and colour of each pair are
        // used.
        val defaultTextColor =
            resources.getColor(if (typedArray.getBoolean(0, true)) 2131099693 else 2131099767)

        // Background color
        val backgroundColor = typedArray.getColor(
            3,
            resources.getColor(2131099766)
        )
        findViewById<LinearLayout>(R.id.mLayoutTitle).setBackgroundColor(backgroundColor)

        // Back Icon
        val isShowBackIcon =
            typedArray.getBoolean(4, true)
        findViewById<ImageView>(R.id.mIvArrow).visibility =
            if (isShowBackIcon) VISIBLE else GONE
        findViewById<ImageView>(R.id.mIvArrow).setImageResource(backIcon)
        // By default the back arrow calls onBackPressed only when the context is an
        // AppCompatActivity; otherwise a click does nothing.
        backClickListener = OnClickListener { onBackClicked(this, it) }
        findViewById<ImageView>(R.id.mIvArrow).setOnClickListener(backClickListener)

        // Title
        val titleBold = typedArray.getBoolean(8, false)
        val titleText = typedArray.getString(7)
        val titleTextColor =
            typedArray.getColor(9, defaultTextColor)
        val titleTextSize =
            typedArray.getDimension(10, 0.0f)
        // 0 means no size was given, so the layout's own size stays. getDimension already returns
        // pixels, hence COMPLEX_UNIT_PX.
        if (titleTextSize != 0.0f) {
            findViewById<TextView>(R.id.mTvTitle).setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                titleTextSize
            )
        }
        if (titleBold) {
            findViewById<TextView>(R.id.mTvTitle).typeface = Typeface.defaultFromStyle(Typeface.BOLD)
        }
        findViewById<TextView>(R.id.mTvTitle).setTextColor(titleTextColor)
        // A missing title keeps whatever text the layout defines.
        titleText?.let { findViewById<TextView>(R.id.mTvTitle).text = it }

        // Function Image
        val funcResId = typedArray.getResourceId(1, 0)
        funcResId.takeIf { it != 0 }?.let {
            findViewById<ImageView>(R.id.mIvFunc).apply {
                visibility = VISIBLE
                setImageResource(funcResId)
            }
        } ?: findViewById<ImageView>(R.id.mIvFunc).apply {
            visibility = GONE
        }

        // Function Name
        val funcText = typedArray.getString(5)
        val funcTextColor =
            typedArray.getColor(6, defaultTextColor)
        typedArray.recycle()
        // Going through the subtitle setter hides the function text when the attribute is absent.
        subtitle = funcText.orEmpty()
        findViewById<TextView>(R.id.mTvFunc).setTextColor(funcTextColor)
    }

    private fun onBackClicked(toolBarLayout: ToolBarLayout, view: View) {
        if (toolBarLayout.context is AppCompatActivity) {
            (toolBarLayout.context as AppCompatActivity).onBackPressed()
        }
    }

    fun setBackListener(listener: OnClickListener?) {
        // Replaces the default back action; null leaves the arrow with no click handler.
        this.backClickListener = listener
        findViewById<ImageView>(R.id.mIvArrow).setOnClickListener(backClickListener)
    }

    fun setFuncListener(listener: OnClickListener?) {
        findViewById<ImageView>(R.id.mIvFunc).setOnClickListener(listener)
    }

    fun setSubtitleClickListener(listener: OnClickListener?) {
        findViewById<TextView>(R.id.mTvFunc).setOnClickListener(listener)
    }

    var mOnClickListener: OnClickListener?
        get() = this.backClickListener
        set(onClickListener) {
            // Only updates the stored field; the arrow keeps its current listener, unlike
            // setBackListener.
            this.backClickListener = onClickListener
        }
}
