/*
 * A numeric entry pad for channel numbers. The ten digit buttons append to the text field, but
 * only up to MAX_CHANNEL_LENGTH characters. The clear button empties the field. The enter button
 * passes the current text to the listener given to setOnConfirmListener. That listener is dropped
 * when the view detaches, so it must be set again if the view is attached again.
 */
package vi.com.temon.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import vi.com.temon.databinding.ViewChannelNumberPadBinding

class ChannelNumberPadView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private companion object {
        const val MAX_CHANNEL_LENGTH = 3
    }

    private val binding = ViewChannelNumberPadBinding.inflate(LayoutInflater.from(context), this, true)
    private var onConfirmListener: ((String) -> Unit)? = null

    init {
        binding.apply {
            tv0.setOnClickListener { appendDigit("0") }
            tv1.setOnClickListener { appendDigit("1") }
            tv2.setOnClickListener { appendDigit("2") }
            tv3.setOnClickListener { appendDigit("3") }
            tv4.setOnClickListener { appendDigit("4") }
            tv5.setOnClickListener { appendDigit("5") }
            tv6.setOnClickListener { appendDigit("6") }
            tv7.setOnClickListener { appendDigit("7") }
            tv8.setOnClickListener { appendDigit("8") }
            tv9.setOnClickListener { appendDigit("9") }

            tvClear.setOnClickListener { clearInput() }
            tvEnt.setOnClickListener {
                // The text is passed as it stands, with no check, so an empty string reaches the
                // listener when enter is pressed before any digit.
                onConfirmListener?.invoke(binding.mEtNumber.text.toString())
            }
        }
    }

    private fun appendDigit(digit: String) {
        // The cap applies only to button presses. For example, with "123" shown, the length 3 is
        // not below 3, so pressing 4 leaves "123".
        if (binding.mEtNumber.length() < MAX_CHANNEL_LENGTH) {
            binding.mEtNumber.append(digit)
        }
    }

    fun clearInput() {
        binding.mEtNumber.setText("")
    }

    override fun onDetachedFromWindow() {
        // Clearing the callback means the detached view no longer holds whatever the listener
        // captured. Enter presses then do nothing until a new listener is set.
        onConfirmListener = null
        super.onDetachedFromWindow()
    }

    fun setOnConfirmListener(listener: ((String) -> Unit)?) {
        onConfirmListener = listener
    }
}
