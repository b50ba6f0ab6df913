/*
 * A custom RelativeLayout row that shows and edits one serial output's settings: an enabled flag,
 * the port text and the baud rate, plus an optional board protocol and hardware summary.
 * Construction inflates the binding and then reads the XML attributes, and that step also wires
 * every click and check listener. Assigning serial copies its values into the views. Later edits
 * through the checkbox and dialogs write straight back into that same Serial, so callers read
 * results from it. Dialogs open only after setFragmentManager has supplied a FragmentManager, and
 * legalEdit checks the visible text before the data is used.
 */
package com.syravio.temon_set.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.TypedArray
import android.text.InputType
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import androidx.fragment.app.FragmentManager
import com.syravio.temon_base.helper.serial.mainboard.core.BoardProfile
import com.syravio.temon_base.helper.serial.mainboard.core.BoardRegistry
import com.syravio.temon_base.helper.serial.mainboard.core.applyBoardProfile
import com.syravio.temon_base.model.bean.Serial
import com.syravio.temon_base.widget.VioDialog
import com.syravio.temon_set.R
import unnamed.BoardSummaryFormatter
import com.syravio.temon_set.databinding.OutLayoutBinding

/**
 * JvmOverloads generates the one-, two- and three-argument constructors, so the view can be built
 * from code or inflated from XML.
 */
class OutLayout@JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr){

    companion object {
        /**
         * Baud choices offered when board types are hidden or the serial has no board profile.
         */
        private val DEFAULT_BAUD_ITEMS =
            arrayOf("2400", "4800", "9600", "19200", "38400", "57600", "115200", "230400")
    }

    /**
     * Assigned in init, which must run before retrieveAttributes or setData touches any view.
     */
    internal lateinit var binding: OutLayoutBinding
    private var mFragmentManager: FragmentManager? = null

    /**
     * Stays null until serial is assigned; every listener goes through ?., so edits made earlier
     * change only the views.
     */
    internal var mSerial: Serial? = null

    /**
     * Set from the out_use attribute and then from checkbox changes; legalEdit reads it.
     */
    private var mUseStatus: Boolean = false
    /**
     * Read at click time by the baud listener, so it can be assigned after that listener is
     * installed.
     */
    private var showBoardType: Boolean = false
    private var showHardwareSummary: Boolean = false

    init {
        init(context)
        attrs?.apply { retrieveAttributes(attrs) }
    }

    /**
     * The getter throws if read before any assignment, because of !!.
     */
    var serial: Serial
        get() = mSerial!!
        set(value) {
            this.mSerial = value
            setData()
        }

    fun init(context: Context){
       binding = OutLayoutBinding.inflate(LayoutInflater.from(context), this, true)
    }

    /**
     * For example, if the row is enabled with port "COM1" and baud text "0", this returns false; a
     * disabled row returns true whatever the text holds.
     */
    fun legalEdit(): Boolean {
        var legal = true
        if (mUseStatus){// only an enabled output needs a port and a non-zero baud rate
            val ck = binding.ckText.text.toString()
            val btl = binding.baudRateText.text.toString()
            if (TextUtils.isEmpty(ck) || TextUtils.isEmpty(btl) || btl == "0") {
                legal = false
            }
        }
        return legal
    }

    @SuppressLint("SetTextI18n", "CustomViewStyleable", "Recycle")
    fun retrieveAttributes(attrs: AttributeSet){
        //获取在attrs.xml中定义的对应的属性s
        val obtainStyledAttributes: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.OutItemLayout)
        binding.titleText.text = obtainStyledAttributes.getString(R.styleable.OutItemLayout_out_title)
        binding.ckText.setText(obtainStyledAttributes.getString(R.styleable.OutItemLayout_out_ck))
        // A missing out_btl shows "0", which legalEdit counts as no baud rate.
        binding.baudRateText.setText(obtainStyledAttributes.getInt(R.styleable.OutItemLayout_out_btl, 0).toString())
        showHardwareSummary = obtainStyledAttributes.getBoolean(R.styleable.OutItemLayout_out_show_hardware_summary, false)
        binding.hardwareSummaryText.visibility = if (showHardwareSummary) VISIBLE else GONE
        mUseStatus = obtainStyledAttributes.getBoolean(R.styleable.OutItemLayout_out_use, false)
        binding.useCheckBox.setOnCheckedChangeListener { _, isChecked ->
            mUseStatus = isChecked
            mSerial?.isUse = isChecked
        }
        // Prefills the dialog with the current port text. Confirming writes the text to both the
        // view and the Serial.
        binding.ckButton.setOnClickListener {
            mFragmentManager?.also {

                VioDialog.Builder()
                    .setTitle("修改串口")
                    .setEdit(true)
                    .setMaxLength(20)
                    .setInputType(InputType.TYPE_CLASS_TEXT)
                    .apply {
                        val content = binding.ckText.text.toString()
                        setEditText(content)
                    }
                    .setPositiveButton("确定") { _, text ->
                        binding.ckText.setText(text)
                        mSerial?.apply { this.ck = text }
                    }
                    .setNegativeButton("取消", null)
                    .show(it)
            }
        }
        binding.baudRateButton.setOnClickListener {
            // Looked up on every click, so the lookup reflects any protocol chosen since the last
            // one.
            val boardProfile = BoardRegistry.profileForSerial(mSerial)
            // A board with a fixed rate opens no dialog; the click only restores the profile
            // default and removes the arrow.
            if (showBoardType && boardProfile != null && !boardProfile.supportsConfigurableBaudRate()) {
                val fixedBaudRate = boardProfile.defaultBaudRate
                mSerial?.apply { btl = fixedBaudRate }
                binding.baudRateText.setText(fixedBaudRate.toString())
                binding.baudRateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                return@setOnClickListener
            }

            // A profile supplies its own rate list, for example [9600, 115200] becomes ["9600",
            // "115200"]; otherwise the default list is used.
            val items = if (showBoardType && boardProfile != null) {
                boardProfile.configurableBaudRates.map { it.toString() }.toTypedArray()
            } else {
                DEFAULT_BAUD_ITEMS
            }
            // An empty profile list leaves the value unchanged and opens no dialog.
            if (items.isEmpty()) return@setOnClickListener

            mFragmentManager?.also {
                VioDialog.Builder()
                    .setTitle("修改波特率")
                    .setItems(items) { value, _ ->
                        val btl = boardProfile?.resolveBaudRate(value?.toIntOrNull()) ?: (value?.toIntOrNull() ?: 0)
                        binding.baudRateText.setText(btl.toString())
                        mSerial?.apply { this.btl = btl }
                    }
                    .show(it)
            }
        }

        showBoardType = obtainStyledAttributes.getBoolean(R.styleable.OutItemLayout_out_show_board_type, false)

        if (showBoardType){
            binding.boardTypeLayout.visibility = VISIBLE
            binding.boardTypeLabel.text = "主板协议："
            binding.boardTypeLayout.setOnClickListener {
                mFragmentManager?.also {
                    val boardProfiles = BoardRegistry.selectableProfiles
                    VioDialog.Builder()
                        .setTitle("选择主板协议")
                        .setItems(boardProfiles.map { profile -> profile.displayName }.toTypedArray()) { item, index ->
                            val selected = boardProfiles[index]
                            // Sets the default rate first, then applies the profile; the shown
                            // rate is then resolved from whatever btl the Serial holds afterwards.
                            mSerial?.apply { btl = selected.defaultBaudRate }
                            mSerial?.apply { applyBoardProfile(selected) }
                            binding.protocolText.text = item
                            binding.baudRateText.setText(
                                selected.resolveBaudRate(mSerial?.btl).toString()
                            )
                            // Refreshes the arrow and summary for the new protocol without
                            // rebinding the whole row.
                            refreshBaudRateEditState(selected)
                            refreshHardwareSummary()
                        }
                        .show(it)
                }
            }
        }
        else{
            binding.boardTypeLayout.visibility = GONE
        }

    }

    fun setFragmentManager(fragmentManager: FragmentManager){
        mFragmentManager = fragmentManager
    }

    private fun setData(){
        mSerial?.also {serial ->
            binding.useCheckBox.isChecked = serial.isUse
            binding.titleText.text = serial.name
            binding.ckText.setText(serial.ck)
            val boardProfile = BoardRegistry.profileForSerial(serial)
            // resolveBaudRate may replace an unsupported rate; the Serial is corrected only when a
            // profile exists and the value actually changed.
            val safeBtl = boardProfile?.resolveBaudRate(serial.btl) ?: serial.btl
            if (boardProfile != null && serial.btl != safeBtl) {
                serial.btl = safeBtl
            }
            binding.baudRateText.setText(safeBtl.toString())
            // A serial with no profile shows a placeholder prompt instead of a protocol name.
            binding.protocolText.text = boardProfile?.displayName ?: "请选择"
            refreshBaudRateEditState(boardProfile)
            refreshHardwareSummary()
        }
    }

    internal fun refreshBaudRateEditState(boardProfile: BoardProfile?) {
        // Hidden board types always allow editing; otherwise editing needs a profile that supports
        // it. For example, showBoardType = true with no profile gives false and removes the arrow.
        val baudConfigurable = !showBoardType || (boardProfile?.supportsConfigurableBaudRate() == true)
        binding.baudRateText.setCompoundDrawablesWithIntrinsicBounds(
            0,
            0,
            if (baudConfigurable) R.drawable.arrow_forward_white else 0,
            0,
        )
    }

    /**
     * Reapplies visibility each time, then fills the text from the Serial's current profile, or a
     * placeholder when none is configured.
     */
    internal fun refreshHardwareSummary() {
        binding.hardwareSummaryText.visibility = if (showHardwareSummary) VISIBLE else GONE
        if (!showHardwareSummary) return
        val boardProfile = BoardRegistry.profileForSerial(mSerial)
        binding.hardwareSummaryText.text =
            if (boardProfile == null) "协议：未配置" else BoardSummaryFormatter.format(boardProfile)
    }
}
