/*
 * Shows one settings row from item_func, with a title, a subtitle and, depending on the type
 * attribute, an arrow, a switch or neither. Every child view is reached through a private getter
 * that calls findCachedView, so findViewById runs once per id. The first setSwitch call stores a
 * baseline, and isSwitchChanged compares the live switch against it.
 */
package vi.com.temon.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import vi.com.temon.R

class FuncItemLayout(
    context: Context, attrs: AttributeSet?, defStyleAttr: Int
) : RelativeLayout(context, attrs, defStyleAttr) {
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * Declared above the init block so it exists when init inflates and applies attributes,
     * because Kotlin runs property initializers and init blocks in source order.
     */
    val viewCache: MutableMap<Int, View> = LinkedHashMap()

    // Switch state at first setSwitch call: 0 = not set yet, 1 = checked, 2 = unchecked
    private var switchState = 0
    private fun notifySwitchChanged(listener: (Boolean) -> Unit, buttonView: CompoundButton?, isChecked: Boolean) {
        listener(isChecked)
    }

    fun setOnSwitchChangeListener(listener: (Boolean) -> Unit) {
        mSwitch.setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
            notifySwitchChanged(listener, buttonView, isChecked)
        }
    }

    // True when the switch differs from its initially set state
    val isSwitchChanged: Boolean
        get() {
            // Maps the live state onto the same 1/2 codes as switchState. Before any setSwitch
            // call, switchState is 0, so this reports true.
            val state = if (mSwitch.isChecked) 1 else 2
            return switchState != state
        }

    /**
     * The getter returns the TextView text as a String, so it is never null even though the type
     * allows null.
     */
    var title: String?
        get() = mTvTitle.text.toString()
        set(title) {
            mTvTitle.text = title
        }
    var subTitle: String?
        get() = mTvSubtitle.text.toString()
        set(subTitle) {
            mTvSubtitle.text = subTitle
        }

    init {
        inflateLayout(context)
        if (attrs != null) {
            applyAttributes(attrs)
        }
    }

    fun inflateLayout(context: Context) {
        inflate(context, R.layout.item_func, this)
    }

    @SuppressLint("SetTextI18n")
    fun applyAttributes(set: AttributeSet) {
        val a = context.obtainStyledAttributes(set, R.styleable.FuncItemLayout)
        // Index 2 holds the row type. An absent value gives 0, which falls to the else branch and
        // hides both the arrow and the switch.
        val type = a.getInteger(2, 0)
        when (type) {
            FUNC_ARROW -> {
                mIvArrow.visibility = VISIBLE
                mSwitch.visibility = GONE
            }

            FUNC_SWITCH -> {
                mIvArrow.visibility = GONE
                mSwitch.visibility = VISIBLE
            }

            else -> {
                mIvArrow.visibility = GONE
                mSwitch.visibility = GONE
            }
        }
        val title = a.getString(1)
        val subTitle = a.getString(0)
        a.recycle()
        mTvTitle.text = title
        mTvSubtitle.text = subTitle
    }

    /**
     * Only the first call sets the baseline. setSwitch(true) stores 1, and a later
     * setSwitch(false) unchecks the switch but leaves switchState at 1, so isSwitchChanged then
     * reads true. A change to isChecked also reaches any registered listener.
     */
    fun setSwitch(checked: Boolean) {
        mSwitch.isChecked = checked
        if (switchState == 0) {
            switchState = if (checked) 1 else 2
        }
    }

    // Looks up a child view by id, caching the result
    fun findCachedView(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            // A missing id returns null without being cached, so a later call tries findViewById
            // again.
            view = findViewById(id) ?: return null
            viewCache[id] = view
        }
        return view
    }

    companion object {
        private const val FUNC_ARROW = 1
        private const val FUNC_SWITCH = 2
    }

    /**
     * Each getter casts the lookup result, so item_func must hold this id with this view type or
     * the cast throws.
     */
    private val mTvTitle: TextView
        get() = findCachedView(R.id.mTvTitle) as TextView
    private val mIvArrow: ImageView
        get() = findCachedView(R.id.mIvArrow) as ImageView
    private val mSwitch: SwitchCompat
        get() = findCachedView(R.id.mSwitch) as SwitchCompat
    private val mTvSubtitle: TextView
        get() = findCachedView(R.id.mTvSubtitle) as TextView

}
