/*
 * Builds a settings row from an inflated layout with an icon and three text fields, and fills them
 * from XML attributes when the view is constructed. The title, subTitle and content properties
 * keep no state of their own: each get and set goes straight to the matching child TextView, so
 * they only work once the layout has been inflated.
 */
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

    var title: String
        get() = findViewById<TextView>(R.id.title).text.toString()
        set(value) {
            findViewById<TextView>(R.id.title).text = value
        }

    var subTitle: String
        get() = findViewById<TextView>(R.id.subTitle).text.toString()
        set(value) {
            findViewById<TextView>(R.id.subTitle).text = value
        }

    var content: String
        get() = findViewById<TextView>(R.id.content).text.toString()
        set(value) {
            findViewById<TextView>(R.id.content).text = value
        }

    /**
     * Inflation must come first, because bindAttributes looks up the children it creates. Without
     * attrs, the icon keeps whatever visibility the layout gives it.
     */
    init {
        initView(context)
        attrs?.let { bindAttributes(it) }
    }

    fun initView(context: Context) {
        inflate(context, R.layout.set_item_layout, this)
    }

    @SuppressLint("SetTextI18n")
    fun bindAttributes(attrs: AttributeSet) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.SetItemLayout)

        // Icon
        val resourceId = typedArray.getResourceId(R.styleable.SetItemLayout_set_icon, 0)
        // A resource id of 0 means set_icon was not given, so the icon is set to GONE and takes no
        // space in the row.
        resourceId.takeIf { it != 0 }?.let {
            findViewById<ImageView>(R.id.icon).apply {
                visibility = VISIBLE
                setImageResource(resourceId)
            }
        } ?: findViewById<ImageView>(R.id.icon).apply {
            visibility = GONE
        }

        // Text attrs
        val title = typedArray.getString(R.styleable.SetItemLayout_set_title)
        val subTitle = typedArray.getString(R.styleable.SetItemLayout_set_subtitle)
        val content = typedArray.getString(R.styleable.SetItemLayout_set_data)
        // All three strings are read into locals before recycle, because the TypedArray must not
        // be used after it is returned.
        typedArray.recycle()
        findViewById<TextView>(R.id.title).text = title
        findViewById<TextView>(R.id.subTitle).text = subTitle
        findViewById<TextView>(R.id.content).text = content
    }
}
