/*
 * Provides a soft keyboard that inflates a letter layout and a digit layout and wires each tagged
 * key in their rows to dispatch. Typed text is kept in a StringBuilder capped at maxLength.
 * dispatch routes control tags to clear, confirm, delete, shift or mode switching. Any other tag
 * is appended as text, lower-cased for single letters when shift is off. Every change to the
 * buffer goes through notifyChanged, so onInputChanged always receives the whole current text.
 */
package com.syravio.temon_base.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.syravio.temon_base.R
import com.syravio.temon_base.databinding.TemonKeyboardBinding

/**
 * Android Views 实现的数字 / 字母软键盘。
 *
 * - 数字 / 字母两种模式可切换，字母支持大小写。
 * - 键盘本身只负责「按键分发」，输入内容通过 [onInputChanged] / [onConfirm] 交给调用方处理。
 *
 * ### 两种模式的 Views 结构
 * - 字母键盘与数字键盘两套布局，通过 abc / num 键切换显示。
 * - 字母键盘含 shift 键，用于切换大小写。
 *
 * ### 使用方式
 * ```kotlin
 * keyboardView.onInputChanged = { currentInput -> ... }
 * keyboardView.onConfirm      = { value -> ... }
 * ```
 */
class TemonKeyboardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    /** 当前累积输入内容变化时回调（每次按下后触发）。 */
    var onInputChanged: ((String) -> Unit)? = null

    /** 用户点 Enter 时回调，传出当前累积内容。 */
    var onConfirm: ((String) -> Unit)? = null

    private val binding = TemonKeyboardBinding.inflate(LayoutInflater.from(context), this, true)
    private val input = StringBuilder()
    /**
     * Set once in init from the keyboardMaxLength attribute, falling back to 32.
     */
    private var maxLength: Int = DEFAULT_MAX_LENGTH
    /** 字母模式下是否输出大写。 */
    private var isUpperCase: Boolean = true

    /** 字母模式可切换大小写的按键清单（[TextView] + 大写状态下的文字）。 */
    private val letterKeys = mutableListOf<Pair<TextView, String>>()

    init {
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.TemonKeyboardView)
        maxLength = attributes.getInt(R.styleable.TemonKeyboardView_keyboardMaxLength, DEFAULT_MAX_LENGTH)
        // The TypedArray must be recycled after reading; maxLength is already copied out.
        attributes.recycle()

        // 统一为两张键盘注册按键监听（View tag 即按键 ID）。
        listOf(binding.letterKeyboard, binding.digitKeyboard)
            .forEach { root ->
                for (row in 0 until root.childCount) {
                    // Only direct LinearLayout children count as rows. Only their direct children
                    // carrying a String tag become keys; anything else is skipped silently.
                    val rowView = root.getChildAt(row) as? LinearLayout ?: continue
                    for (col in 0 until rowView.childCount) {
                        val key = rowView.getChildAt(col) ?: continue
                        val tag = key.tag as? String ?: continue
                        // 字母键需要记录，方便 shift 切换时统一改文字。
                        if (key is TextView && tag.length == 1 && tag[0] in 'A'..'Z') {
                            letterKeys += key to tag
                        }
                        key.setOnClickListener { dispatch(tag) }
                    }
                }
            }
    }

    /** 取当前已输入的值。 */
    fun currentInput(): String = input.toString()

    /** 清空已输入内容并触发 [onInputChanged]。 */
    fun clearInput() {
        input.clear()
        notifyChanged()
    }

    /** 外部直接设置输入值，超出最大长度的部分被截断。 */
    fun setInput(text: String) {
        input.clear()
        input.append(text.take(maxLength))
        notifyChanged()
    }

    /** 向当前输入追加按键文字，超出最大长度的部分被截断。 */
    fun appendKey(key: String) {
        // A full buffer ignores the key and sends no notification. Otherwise the key is cut to the
        // space left: with maxLength 32 and 30 characters typed, only the first 2 characters of a
        // longer key are appended.
        if (key.isEmpty() || input.length >= maxLength) return
        val remaining = maxLength - input.length
        input.append(key.take(remaining))
        notifyChanged()
    }

    private fun dispatch(tag: String) {
        when (tag) {
            TAG_CLEAR -> clearInput()
            // Passes the current text without clearing the buffer.
            TAG_CONFIRM -> onConfirm?.invoke(currentInput())
            TAG_SPACE -> appendKey(" ")
            TAG_DELETE -> deleteLastChar()
            TAG_SHIFT -> toggleCase()
            TAG_TO_LETTERS -> switchMode(digitMode = false)
            TAG_TO_DIGITS -> switchMode(digitMode = true)
            else -> appendKey(resolveChar(tag))
        }
    }

    /**
     * With shift off, a single A–Z tag is lower-cased, so "Q" becomes "q". Digits and
     * multi-character tags pass through unchanged.
     */
    private fun resolveChar(tag: String): String {
        // 字母键：根据大小写状态输出对应字符。
        val cp = tag.singleOrNull()
        if (cp != null && cp in 'A'..'Z' && !isUpperCase) {
            return tag.lowercase()
        }
        return tag
    }

    private fun deleteLastChar() {
        if (input.isNotEmpty()) {
            input.deleteCharAt(input.length - 1)
            notifyChanged()
        }
    }

    private fun notifyChanged() {
        onInputChanged?.invoke(currentInput())
    }

    private fun switchMode(digitMode: Boolean) {
        // Exactly one layout is visible at a time. The buffer and the case state carry over across
        // switches.
        binding.letterKeyboard.visibility = if (digitMode) View.GONE    else View.VISIBLE
        binding.digitKeyboard.visibility  = if (digitMode) View.VISIBLE else View.GONE
    }

    /** 切换大小写，同步更新字母键文字 + shift 按钮图标。 */
    private fun toggleCase() {
        // isUpperCase starts true, so the first shift press switches to lower case and shows the
        // inactive shift icon.
        isUpperCase = !isUpperCase
        letterKeys.forEach { (key, upperTag) ->
            key.text = if (isUpperCase) upperTag else upperTag.lowercase()
        }
        binding.shiftKey.setImageResource(
            if (isUpperCase) R.drawable.ic_keyboard_shift_active else R.drawable.ic_keyboard_shift,
        )
    }

    private companion object {
        /** 默认最大输入长度。 */
        const val DEFAULT_MAX_LENGTH = 32

        /**
         * A key whose tag matches none of these constants is typed as literal text by dispatch.
         */
        const val TAG_TO_LETTERS = "abc"
        const val TAG_TO_DIGITS = "num"
        const val TAG_CONFIRM = "ent"
        const val TAG_SPACE = "space"
        const val TAG_DELETE = "del"
        const val TAG_CLEAR = "clear"
        const val TAG_SHIFT = "shift"
    }
}
