package vi.com.temon.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import vi.com.temon.R

class SetItemLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet?, defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    /**
     * These properties read and write child views directly, so they only work once init has
     * inflated the layout.
     */
    var title: String
        get() = findViewById<TextView>(R.id.mTvTitle).text.toString()
        set(value) {
            findViewById<TextView>(R.id.mTvTitle).text = value
        }

    var subTitle: String
        get() = findViewById<TextView>(R.id.mTvSubtitle).text.toString()
        set(value) {
            findViewById<TextView>(R.id.mTvSubtitle).text = value
        }

    var content: String
        get() = findViewById<TextView>(R.id.mTvData).text.toString()
        set(value) {
            findViewById<TextView>(R.id.mTvData).text = value
        }

    /**
     * Inflation must run before bindAttributes, because every lookup below needs the inflated
     * child views.
     */
    init {
        initView(context)
        attrs?.let { bindAttributes(it) }
    }

    fun initView(context: Context) {
        inflate(context, 2131492966, this)
    }

    @SuppressLint("SetTextI18n")
    fun bindAttributes(attrs: AttributeSet) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.SetItemLayout)

        // Icon
        val resourceId = typedArray.getResourceId(1, 0)
        // A resource id of 0 means the icon attribute was not given, so the icon is hidden instead
        // of loaded.
        resourceId.takeIf { it != 0 }?.let {
            findViewById<ImageView>(R.id.mIvIcon).apply {
                visibility = VISIBLE
                setImageResource(resourceId)
            }
        } ?: findViewById<ImageView>(R.id.mIvIcon).apply {
            visibility = GONE
        }

        // Text attrs
        val title = typedArray.getString(3)
        val subTitle = typedArray.getString(2)
        val content = typedArray.getString(0)
        typedArray.recycle()
        // Text attributes that are absent come back as null, which leaves the matching TextView
        // empty.
        findViewById<TextView>(R.id.mTvTitle).text = title
        findViewById<TextView>(R.id.mTvSubtitle).text = subTitle
        findViewById<TextView>(R.id.mTvData).text = content
    }
}
