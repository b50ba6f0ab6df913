/*
 * Builds a toolbar from an inflated layout with a back arrow, a title, a function icon and a
 * clickable subtitle, and styles them from XML attributes once, at construction. The arrow's click
 * handling is kept in backClickListener: bindAttributes installs a default that goes back in the
 * hosting activity, and setBackListener replaces it. The title and subtitle properties read and
 * write the child views directly, and the subtitle setter also decides whether that view is shown.
 */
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

    /**
     * Held so the default back action can be swapped. It stays null when the view is built without
     * attrs, and then the arrow has no listener until setBackListener is called.
     */
    private var backClickListener: OnClickListener? = null

    var title: String
        get() = findViewById<TextView>(R.id.title).text.toString()
        set(value) {
            findViewById<TextView>(R.id.title).text = value
        }

    /**
     * An empty value hides the view but leaves its old text in place, so the getter can still
     * return text that is not shown.
     */
    var subtitle: String
        get() = findViewById<TextView>(R.id.subtitle).text.toString()
        set(value) {
            if (!TextUtils.isEmpty(value)) {
                findViewById<TextView>(R.id.subtitle).text = value
                findViewById<TextView>(R.id.subtitle).visibility = VISIBLE
            } else {
                findViewById<TextView>(R.id.subtitle).visibility = GONE
            }

        }

    init {
        initView(context)
        attrs?.let { bindAttributes(it) }
    }

    fun initView(context: Context) {
        inflate(context, R.layout.tool_bar_layout, this)
    }

    @SuppressLint("SetTextI18n")
    fun bindAttributes(attrs: AttributeSet) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.ToolBarLayout)

        // Light theme uses the dark back arrow and text color, otherwise the light ones
        val backIcon = if (typedArray.getBoolean(
                R.styleable.ToolBarLayout_dark_style,
                true
            )
        ) R.mipmap.ic_back_black else R.mipmap.ic_back_white
        // dark_style defaults to true, so without it the first icon and colour of each pair are
        // used.
        val defaultTextColor =
            resources.getColor(if (typedArray.getBoolean(R.styleable.ToolBarLayout_dark_style, true)) R.color.black else R.color.white)

        // Background color
        val backgroundColor = typedArray.getColor(
            R.styleable.ToolBarLayout_layout_bg_color,
            resources.getColor(R.color.transparent)
        )
        // With no layout_bg_color the container is transparent, so whatever lies behind the
        // toolbar shows through.
        findViewById<RelativeLayout>(R.id.container).setBackgroundColor(backgroundColor)

        // Back Icon
        val isShowBackIcon =
            typedArray.getBoolean(R.styleable.ToolBarLayout_show_arrow, true)
        findViewById<ImageView>(R.id.arrow).visibility =
            if (isShowBackIcon) VISIBLE else GONE
        findViewById<ImageView>(R.id.arrow).setImageResource(backIcon)
        // This default back action is attached whether or not show_arrow made the arrow visible.
        backClickListener = OnClickListener { onBackClicked(this, it) }
        findViewById<ImageView>(R.id.arrow).setOnClickListener(backClickListener)

        // Title
        val titleBold = typedArray.getBoolean(R.styleable.ToolBarLayout_title_text_bold, false)
        val titleText = typedArray.getString(R.styleable.ToolBarLayout_title_text)
        val titleTextColor =
            typedArray.getColor(R.styleable.ToolBarLayout_title_text_color, defaultTextColor)
        // The size arrives in pixels, with 0 meaning the attribute was absent. For example, 18sp
        // in XML comes back already converted to pixels, and COMPLEX_UNIT_PX applies it without
        // scaling it a second time.
        val titleTextSize =
            typedArray.getDimension(R.styleable.ToolBarLayout_title_text_size, 0.0f)
        // When the size is 0, the layout's own text size is kept.
        if (titleTextSize != 0.0f) {
            findViewById<TextView>(R.id.title).setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                titleTextSize
            )
        }
        if (titleBold) {
            findViewById<TextView>(R.id.title).typeface = Typeface.defaultFromStyle(Typeface.BOLD)
        }
        findViewById<TextView>(R.id.title).setTextColor(titleTextColor)
        // Without title_text the layout's own title text stays, unlike the subtitle below, which
        // is always reset.
        titleText?.let { findViewById<TextView>(R.id.title).text = it }

        // Function Image
        val funcResId = typedArray.getResourceId(R.styleable.ToolBarLayout_func_icon, 0)
        // A func_icon of 0 means none was given, so the function icon is hidden with GONE.
        funcResId.takeIf { it != 0 }?.let {
            findViewById<ImageView>(R.id.func).apply {
                visibility = VISIBLE
                setImageResource(funcResId)
            }
        } ?: findViewById<ImageView>(R.id.func).apply {
            visibility = GONE
        }

        // Function Name
        val funcText = typedArray.getString(R.styleable.ToolBarLayout_subtitle_text)
        val funcTextColor =
            typedArray.getColor(R.styleable.ToolBarLayout_subtitle_text_color, defaultTextColor)
        typedArray.recycle()
        // Goes through the subtitle setter, so a missing subtitle_text becomes an empty string and
        // the view is hidden rather than left as blank space.
        subtitle = funcText.orEmpty()
        findViewById<TextView>(R.id.subtitle).setTextColor(funcTextColor)
    }

    /**
     * Only goes back when the view's context is an AppCompatActivity itself; with any other
     * context, such as a wrapped one, the click does nothing.
     */
    private fun onBackClicked(toolBarLayout: ToolBarLayout, view: View) {
        if (toolBarLayout.context is AppCompatActivity) {
            (toolBarLayout.context as AppCompatActivity).onBackPressed()
        }
    }

    /**
     * Replaces the stored listener and attaches it to the arrow at once. Passing null removes the
     * arrow's click handling, including the default back action.
     */
    fun setBackListener(listener: OnClickListener?) {
        this.backClickListener = listener
        findViewById<ImageView>(R.id.arrow).setOnClickListener(backClickListener)
    }

    /**
     * The function icon has no listener of its own until this is called.
     */
    fun setFuncListener(listener: OnClickListener?) {
        findViewById<ImageView>(R.id.func).setOnClickListener(listener)
    }

    fun setSubtitleClickListener(listener: OnClickListener?) {
        findViewById<TextView>(R.id.subtitle).setOnClickListener(listener)
    }

    /**
     * Setting this only changes the stored field; the arrow keeps the listener it was given until
     * setBackListener attaches a new one.
     */
    var mOnClickListener: OnClickListener?
        get() = this.backClickListener
        set(onClickListener) {
            this.backClickListener = onClickListener
        }
}
