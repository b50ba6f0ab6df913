/*
 * Screen for editing device function settings: payment QR code type, enabled display languages,
 * and a WeChat face switch that only some devices show. Each edit reads the presenter's
 * configInfo, changes one field and assigns the object back. QR code and face switch edits then
 * publish the whole local config over MQTT. The presenter drives a countdown: showTime puts its
 * text in the title bar subtitle, onTimeOver closes the screen, any touch calls reset, and pausing
 * sets stopped. On setup, updateConfig fills the views, initClick wires the listeners, and then
 * the presenter's startTime is called.
 */
package com.syravio.temon_set.ui.activity

import android.view.MotionEvent
import android.view.View
import com.alibaba.android.arouter.facade.annotation.Route
import com.syravio.temon_base.base.BaseActivity
import com.syravio.temon_base.component.MessageUtil
import com.syravio.temon_base.component.MqttManager
import com.syravio.temon_base.helper.util.DeviceUtil
import com.syravio.temon_base.helper.util.EventUtil
import com.syravio.temon_base.helper.util.LanguageOptionUtil
import com.syravio.temon_base.model.bean.EventEnum
import com.syravio.temon_base.widget.VioDialog
import com.syravio.temon_set.R
import org.koin.core.component.inject
import com.syravio.temon_set.databinding.ActivityFuncSetBinding
import unnamed.CountdownConfigPresenter
import unnamed.CountdownConfigView
import unnamed.showToast

@Route(path = "/temon_set/func")
class FuncSetActivity : BaseActivity<CountdownConfigView, CountdownConfigPresenter, ActivityFuncSetBinding>(), CountdownConfigView {

    override val presenter: CountdownConfigPresenter by inject()

    /**
     * Keys are the qrCodeType values stored in the config, and values are the labels shown in the
     * dialog. The keys skip numbers, so a dialog index cannot stand in for a key, and lookups go
     * by label or by key instead.
     */
    private val mQrCodeType by lazy {
        mapOf(
            0 to "支付宝+微信",
            1 to "支付宝",
            2 to "微信",
            6 to "多码合一",
            10 to "多码合一+国际收款"
        )
    }

    override fun getViewBinding(): ActivityFuncSetBinding = ActivityFuncSetBinding.inflate(layoutInflater)

    private fun initClick() {
        binding.itemQrCode.setOnClickListener {
            VioDialog.Builder().setTitle("设置付款二维码")
                .setItems(mQrCodeType.values.toTypedArray()) { item, _ ->
                    binding.itemQrCode.subTitle = item
                    // The key is found again from the chosen label, and a label with no match
                    // stores -1. If configInfo is null, the assignment is skipped and null is
                    // written back.
                    val data = mQrCodeType.entries.find { it.value == item }?.key ?: -1
                    val configBean = mPresenter.configInfo
                    configBean?.qrCodeType = data
                    mPresenter.configInfo = configBean
                    reportServer()
                }.show(supportFragmentManager)
        }
        binding.itemLanguage.setOnClickListener {
            showLanguageDialog()
        }

        // The switch is shown and wired only when isWcFaceDevice is true; otherwise it stays
        // hidden with no listener.
        if (DeviceUtil.isWcFaceDevice()) {
            binding.itemWxFace.visibility = View.VISIBLE
            binding.itemWxFace.setOnSwitchChangeListener {
                val configBean = mPresenter.configInfo
                configBean?.isWxFace = it
                mPresenter.configInfo = configBean
                // INIT_WX_FACE is sent only when the switch turns on, not when it turns off.
                if (it) {
                    EventUtil.sendEvent(EventEnum.INIT_WX_FACE)
                }
                reportServer()
            }
        } else {
            binding.itemWxFace.visibility = View.GONE
        }
    }

    /**
     * Returns the normalized enabled codes and writes them back to the config when they differ
     * from the stored ones. Both the dialog and the summary call this, so either can rewrite the
     * config. With a null config, the normalized result is returned and nothing is stored.
     */
    private fun normalizeEnabledLanguages(): List<String> {
        val enabledLanguageCodes = mPresenter.configInfo?.enabledLanguageCodes
        val normalized =
            LanguageOptionUtil.normalizeEnabledCodes(enabledLanguageCodes)
        if (enabledLanguageCodes != normalized) {
            val configBean = mPresenter.configInfo ?: return normalized
            configBean.enabledLanguageCodes = normalized
            mPresenter.configInfo = configBean
        }
        return normalized
    }

    private fun reportServer() {
        MqttManager.publish(MessageUtil.getLocalConfig(mPresenter.configInfo))
    }

    private fun showLanguageDialog() {
        val selectedCodes = normalizeEnabledLanguages().toMutableSet()
        val labels = LanguageOptionUtil.supportedLabels()
        val codes = LanguageOptionUtil.supportedCodes
        // checkedItems follows the order of supportedCodes, and the click handler maps an index
        // back through the same list.
        val checkedItems = codes.map { selectedCodes.contains(it) }.toBooleanArray()

        VioDialog.Builder()
            .setTitle(getString(R.string.func_language_dialog_title))
            .setMultiChoiceItems(labels, checkedItems) { index, isChecked ->
                val code = LanguageOptionUtil.supportedCodes[index]
                if (isChecked) {
                    selectedCodes.add(code)
                } else {
                    selectedCodes.remove(code)
                }
            }
            .setPositiveButtonAndDismissIf(getString(android.R.string.ok)) {
                    _, _ ->
                if (selectedCodes.isEmpty()) {
                    showToast(getString(R.string.func_language_keep_one))
                    return@setPositiveButtonAndDismissIf false
                }
                val normalized = LanguageOptionUtil.normalizeEnabledCodes(selectedCodes)
                // With no config, the dialog closes and nothing is saved.
                val configBean = mPresenter.configInfo ?: return@setPositiveButtonAndDismissIf true
                configBean.enabledLanguageCodes = normalized
                mPresenter.configInfo = configBean
                updateLanguageSummary()
                true
            }
            .setNegativeButton(getString(android.R.string.cancel), null)
            .show(supportFragmentManager)
    }

    private fun updateLanguageSummary() {
        val selectedCodes = normalizeEnabledLanguages()
        binding.itemLanguage.subTitle =
            getString(R.string.func_language_enabled_format, LanguageOptionUtil.buildSummary(selectedCodes))
    }

    /**
     * Every touch resets the presenter before normal dispatch.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        mPresenter.reset()
        return super.dispatchTouchEvent(ev)
    }

    override fun initEventAndData() {
        updateConfig()
        initClick()
        mPresenter.startTime()
    }

    override fun onPause() {
        super.onPause()
        mPresenter.stopped = true
    }

    override fun onResume() {
        super.onResume()
        mPresenter.stopped = false
    }

    override fun onTimeOver() {
        super.onTimeOver()
        finish()
    }

    override fun showTime(str: String?) {
        super.showTime(str)
        binding.titleBar.setSubtitle(str ?: "")
    }

    /**
     * For example, a qrCodeType of 6 shows "当前选择：多码合一", while an unknown type shows only the
     * prefix. A null config turns the switch off.
     */
    override fun updateConfig() {
        binding.itemWxFace.setSwitch(mPresenter.configInfo?.isWxFace ?: false)
        val qrCodeTypeStr = mQrCodeType.entries.find {
            it.key == mPresenter.configInfo?.qrCodeType
        }?.value ?: ""
        binding.itemQrCode.subTitle = "当前选择：$qrCodeTypeStr"
        updateLanguageSummary()
    }
}
