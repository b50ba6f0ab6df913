/*
 * Centered dialog that lists language codes as buttons, highlights the current code and reports
 * the picked code to the caller. Callers configure a Builder and call show; build hands that
 * Builder to the new dialog, which reads the codes and listeners from it. A tap only records the
 * code and dismisses. onDismiss then fires the dismiss listener and, if a code was recorded, the
 * select listener.
 */
package vi.com.temon.ui.view

import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import com.syravio.temon_base.base.BaseDialogFragment
import com.syravio.temon_base.helper.util.LanguageOptionUtil
import com.syravio.temon_base.widget.EffectColorButton
import vi.com.temon.R
import vi.com.temon.databinding.DialogLanguageSwitchBinding
import vi.com.temon.databinding.ItemLanguageSwitchOptionBinding

class LanguageSwitchDialog :
    BaseDialogFragment<DialogLanguageSwitchBinding>(BaseDialogFragment.DialogPosition.CENTER, true, true, 0.5f) {

    private var sBuilder: Builder? = null
    private var pendingSelectedCode: String? = null

    override fun getDialogStyleId(): Int = R.style.common_dialog_style

    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): DialogLanguageSwitchBinding = DialogLanguageSwitchBinding.inflate(inflater, container, false)

    override fun initView() {
        // sBuilder is set only by build(), so a dialog the system recreates through the
        // no-argument constructor shows no options.
        val builder = sBuilder ?: return
        binding.mTvTitle.text = getString(R.string.language)
        binding.mLayoutOptions.removeAllViews()
        builder.mLanguageCodes.forEach { code ->
            val item = ItemLanguageSwitchOptionBinding.inflate(
                layoutInflater,
                binding.mLayoutOptions,
                false
            )
            // A null current code leaves every option unselected; duplicate codes give duplicate
            // buttons, all marked if they match.
            val isSelected = code == builder.mCurrentCode
            item.mBtnOption.text = LanguageOptionUtil.displayName(code)
            styleOption(item.mBtnOption, isSelected)
            item.mBtnOption.setOnClickListener {
                // The choice is deferred to onDismiss, so Cancel or any other dismissal carries no
                // code and runs only the dismiss listener.
                pendingSelectedCode = code
                dismissAllowingStateLoss()
            }
            binding.mLayoutOptions.addView(item.root)
        }
    }

    override fun initListener() {
        binding.mBtnCancel.setOnClickListener { dismissAllowingStateLoss() }
    }

    /**
     * Selected options get no border, a primary fill and white text. Other options are bordered
     * and use white and primary_lighter. What each array index means is defined by
     * EffectColorButton.
     */
    private fun styleOption(option: EffectColorButton, selected: Boolean) {
        if (selected) {
            option.isBorder(false)
            option.setBgColor(
                intArrayOf(
                    resources.getColor(R.color.primary),
                    resources.getColor(R.color.primary_light)
                )
            )
            option.setCustomTextColor(
                intArrayOf(
                    resources.getColor(R.color.white),
                    resources.getColor(R.color.white),
                    resources.getColor(R.color.white)
                )
            )
        } else {
            option.isBorder(true)
            option.setBgColor(
                intArrayOf(
                    resources.getColor(R.color.white),
                    resources.getColor(R.color.primary)
                )
            )
            option.setCustomTextColor(
                intArrayOf(
                    resources.getColor(R.color.white),
                    resources.getColor(R.color.primary_lighter),
                    resources.getColor(R.color.primary_lighter)
                )
            )
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding.mLayoutOptions.removeAllViews()
        pendingSelectedCode = null
        // This nulls the listeners on the caller's own Builder, so reusing that Builder for
        // another show needs the listeners set again.
        sBuilder?.mOnSelectListener = null
        sBuilder?.mOnDismissListener = null
        sBuilder = null
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        val builder = sBuilder
        val selectedCode = pendingSelectedCode
        // The pending code is cleared before any callback runs, so a repeated onDismiss cannot
        // report the same code twice. If onDestroyView has already nulled sBuilder, no listener
        // runs.
        pendingSelectedCode = null
        builder?.mOnDismissListener?.invoke()
        if (!selectedCode.isNullOrEmpty() && builder != null) {
            builder.mOnSelectListener?.invoke(selectedCode)
        }
    }

    class Builder {

        var mLanguageCodes: List<String> = emptyList()

        var mCurrentCode: String? = null

        var mOnSelectListener: ((String) -> Unit)? = null

        var mOnDismissListener: (() -> Unit)? = null

        fun setLanguageCodes(codes: List<String>) = apply {
            mLanguageCodes = codes
        }

        fun setCurrentCode(code: String) = apply {
            mCurrentCode = code
        }

        fun setOnSelectListener(block: ((String) -> Unit)?) = apply {
            mOnSelectListener = block
        }

        fun setOnDismissListener(block: (() -> Unit)?) = apply {
            mOnDismissListener = block
        }

        fun build(): LanguageSwitchDialog {
            return LanguageSwitchDialog().also { it.sBuilder = this }
        }

        fun show(fragmentManager: FragmentManager) {
            // Committing a fragment after state is saved throws IllegalStateException, so in that
            // case, or when the manager is destroyed, the request is silently dropped.
            if (fragmentManager.isStateSaved || fragmentManager.isDestroyed) return
            build().show(fragmentManager, "LanguageSwitchDialog")
        }
    }
}
