/*
 * Edits one output serial port as an item_serial_out row with an enable checkbox, a port name and
 * a baud rate. Values come first from XML attributes and then from a Serial bound through
 * setSerial. User edits update both the text views and that Serial. The port and baud rows open
 * dialogs through the FragmentManager passed to setFragmentManager, and isValid checks the shown
 * values of an enabled port.
 */
package vi.com.temon.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.text.InputType
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.CheckBox
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import dialog.DialogBuilderHolder
import vi.com.temon.R
import vi.com.temon.model.bean.Serial

class OutLayout(
    context: Context, attrs: AttributeSet?, defStyleAttr: Int
) : RelativeLayout(context, attrs, defStyleAttr) {
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * These fields are declared above init so they are initialized before applyAttributes writes
     * checked. A field declared below init would run its initializer afterwards and overwrite that
     * value.
     */
    val viewCache: MutableMap<Int, View> = LinkedHashMap()
    private var serial: Serial? = null
    private var checked = false
    private var fragmentManager: FragmentManager? = null

    init {
        inflateLayout(context)
        if (attrs != null) {
            applyAttributes(attrs)
        }
    }

    @SuppressLint("SetTextI18n", "CustomViewStyleable", "Recycle")
    fun applyAttributes(set: AttributeSet) {
        val a = context.obtainStyledAttributes(set, R.styleable.OutItemLayout)

        val name = a.getString(4)
        val ck = a.getString(1)
        val typedArray = a.getInt(0, 0)

        mTvTitle.text = name
        mTvCk.text = ck
        // When index 0 is unset this shows "0", which isValid rejects for an enabled port until a
        // rate is chosen or a Serial is bound.
        mTvBtl.text = typedArray.toString()

        // This seeds the flag that isValid reads and the checkbox that shows it.
        checked = a.getBoolean(5, false)
        mCbUse.isChecked = checked

        // Keeps checked and serial.isUse in step with the box, including when bindSerial changes
        // it. This listener is installed only when attributes were supplied.
        mCbUse.setOnCheckedChangeListener { _, isChecked: Boolean ->
            checked = isChecked
            serial?.isUse = isChecked
        }
        mLayoutCk.setOnClickListener {
            // Clicks are ignored until setFragmentManager has been called.
            val m = fragmentManager ?: return@setOnClickListener
            class CkDialogCallback : (view: View?, title: String?) -> Unit {
                override fun invoke(view: View?, text: String?) = run {
                    mTvCk.text = text
                    val serial = serial
                    serial?.ck = text
                }
            }
            DialogBuilderHolder.Builder().setTitle("修改串口").setEditable(true)
                .setInputType(InputType.TYPE_CLASS_TEXT)
                .setInputText(mTvCk.text.toString())
                .setPositiveButton("确定", CkDialogCallback())
                .setNegativeButton("取消", null).show(m)
        }
        mLayoutBtl.setOnClickListener {
            val m = fragmentManager ?: return@setOnClickListener
            class BtlDialogCallback : (title: String?, index: Int) -> Unit {
                override fun invoke(text: String?, index: Int) = run {
                    mTvBtl.text = text
                    val serial = serial
                    // The text is one of the three listed rates, so toInt parses it, and a null
                    // text gives 0.
                    serial?.btl = text?.toInt() ?: 0
                }
            }
            DialogBuilderHolder.Builder().setTitle("修改波特率")
                .setItems(arrayOf<String>("4800", "9600", "19200"), BtlDialogCallback()).show(m)
        }
    }

    fun setFragmentManager(fragmentManager: FragmentManager) {
        this.fragmentManager = fragmentManager
    }

    fun setSerial(serial: Serial) {
        this.serial = serial
        bindSerial()
    }

    fun getSerial(): Serial {
        // Throws NullPointerException if setSerial has not been called.
        return serial!!
    }

    private fun bindSerial() {
        val serial = serial ?: return
        // When this changes the box, the listener above also updates checked to the bound value.
        mCbUse.isChecked = serial.isUse
        mTvTitle.text = serial.name
        mTvCk.text = serial.ck
        mTvBtl.text = serial.btl.toString()
    }

    fun inflateLayout(context: Context) {
        inflate(context, R.layout.item_serial_out, this)
    }

    // An enabled port needs a non-empty port name and a non-zero baud rate
    fun isValid(): Boolean {
        var valid = true
        if (checked) {
            val ck = mTvCk.text.toString()
            val btl = mTvBtl.text.toString()
            // An enabled port with a name and the rate "9600" is valid, while an empty name or the
            // rate "0" is not. A disabled port is always valid.
            valid = !(TextUtils.isEmpty(ck) || TextUtils.isEmpty(btl) || btl == "0")
        }
        return valid
    }

    // Looks up a child view by id, caching the result
    fun findCachedView(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id) ?: return null
            viewCache[id] = view
        }
        return view
    }

    private val mCbUse: CheckBox
        get() = findCachedView(R.id.mCbUse) as CheckBox

    private val mTvTitle: TextView
        get() = findCachedView(R.id.mTvTitle) as TextView
    private val mTvCk: TextView
        get() = findCachedView(R.id.mTvCk) as TextView
    private val mTvBtl: TextView
        get() = findCachedView(R.id.mTvBtl) as TextView

    private val mLayoutCk: RelativeLayout
        get() = findCachedView(R.id.mLayoutCk) as RelativeLayout
    private val mLayoutBtl: RelativeLayout
        get() = findCachedView(R.id.mLayoutBtl) as RelativeLayout

}
